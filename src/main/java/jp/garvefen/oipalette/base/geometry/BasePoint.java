package jp.garvefen.oipalette.base.geometry;

import java.io.Serializable;

/**
 * 座標を表す。基底クラス
 */
public abstract class BasePoint implements Serializable {
}
