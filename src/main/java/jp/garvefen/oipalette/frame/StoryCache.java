/*
 * Keeps one shared cache of frame labels and image attributes keyed by string, reached through a
 * static instance. getInstance returns null until createInstance has run, and each createInstance
 * call replaces the instance with empty collections.
 */
package jp.garvefen.oipalette.frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garvefen.oipalette.photostory.view.PhotoStoryImageView;

/**
 * Frame用の画像とラベルをキャッシュする
 * (シングルトン)
 *
 */
public class StoryCache {
	private static StoryCache sInstance;
	/**
	 * ラベルのキャッシュ
	 */
	private List<String> labels = new ArrayList<String>();
	/**
	 * View(イメージ)のキャッシュ
	 */
	private Map<String, PhotoStoryImageView.ImageAttributes> views = new HashMap<String, PhotoStoryImageView.ImageAttributes>();

	/**
	 * インスタンスの作成を抑制するためのプライベートコンストラクタ
	 */
	private StoryCache () {
	}

	/**
	 * ラベルのキャッシュ
	 */
	public List<String> getLabels(){
		// Returns the live list rather than a copy, so callers fill and read the cache through it.
		return labels;
	}
	
	/**
	 * Viewのキャッシュ
	 */
	public Map<String, PhotoStoryImageView.ImageAttributes> getViews(){
		return views;
	}
	/**
	 * インスタンスを取得する
	 */
	public static StoryCache getInstance() {
		return sInstance;
	}

	/**
	 * インスタンスの作成と取得
	 */
	public static StoryCache createInstance() {
		sInstance = new StoryCache();
		return sInstance;
	}
}
