/*
 * Serializable wrapper around a public integer list that stays null until a caller assigns one.
 */
package jp.garvefen.oipalette.textcolor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 整数値のリストを保持するクラス
 */
public class IntListHolder implements Serializable {
    public ArrayList<Integer> values = null;

    public IntListHolder() {
    }
}
