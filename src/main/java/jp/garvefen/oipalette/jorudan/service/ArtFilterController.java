/*
 * Keeps the current image-editing settings in one process-wide instance and turns them into
 * Messenger messages for a bound service. Callers fill the instance through getInstance and its
 * setters (target Uri, filter numbers, tone and color values, service and reply Messengers). They
 * then call the static send methods, which copy the stored values into a Bundle and send it with
 * replyTo set so the service can answer. A send method called with no instance only creates one
 * and sends nothing, and nothing is sent while no service Messenger is set. The nested ToolFlags
 * records which editing tools are switched on, keyed by string resource IDs.
 */
package jp.garvefen.oipalette.jorudan.service;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.BaseEditActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActionImageView;

public class ArtFilterController
{
    /**
     * Tag passed to AppLog for every message logged by this class.
     */
    private static final String logTag = "a";
    private boolean                imageChanged                  = false;
    private byte                   partColorHue                  = 0;
    private byte                   roughMonochromeFilterEffect   = 0;
    private byte                   roughMonochromeColorTone      = 0;
    /**
     * Stays -1 until setArtFilterNumber is called, and is sent as-is in preview and save messages.
     */
    private int                    artFilterNumber               = -1;
    private int                    artEffectNumber               = 0;
    private String                 filterName                    = "";
    private short                  toneControlDark               = 0;
    private short                  toneControlHigh               = 0;
    private short                  toneControlMiddle             = 0;
    private int                    colorCreatorColor             = 0;
    /**
     * Defaults to 4, and the constructor restores this value.
     */
    private int                    colorCreatorVivid             = 4;
    /**
     * The list that getSignActionViews hands out, so callers that change that list change this
     * state.
     */
    private List<SignActionImageView> signActionViews                    = new ArrayList<SignActionImageView>();
    /**
     * Set as replyTo on every outgoing message; if it was never set, replyTo is null.
     */
    private Messenger              replyMessenger;
    private Messenger              serviceMessenger;
    private ToolFlags              toolFlags                     = new ToolFlags();
    private Uri                    targetUri;
    /**
     * Shared singleton, created lazily by getInstance and by the send methods and dropped by
     * clearInstance.
     */
    private static ArtFilterController instance = null;
    
    /**
     * コンストラクタ。
     */
    private ArtFilterController()
    {
        // Applies the same defaults as the field initializers again, so a fresh instance after
        // clearInstance matches these values.
        this.imageChanged = false;
        this.partColorHue = 0;
        this.roughMonochromeFilterEffect = 0;
        this.roughMonochromeColorTone = 0;
        this.artFilterNumber = -1;
        this.artEffectNumber = 0;
        this.filterName = "";
        this.toneControlDark = 0;
        this.toneControlHigh = 0;
        this.toneControlMiddle = 0;
        this.colorCreatorColor = 0;
        this.colorCreatorVivid = 4;
        this.signActionViews = new ArrayList<SignActionImageView>();
        this.toolFlags = new ToolFlags();
    }
    
    /**
     * インスタンスのクリア。
     */
    public static void clearInstance()
    {
        // Only the static reference is dropped. Code that still holds the old instance keeps its
        // state, and the next getInstance builds a new instance with defaults. System.gc only
        // requests a collection.
        if (instance != null)
        {
            instance = null;
            System.gc();
        }
    }
    
    /**
     * Intentに設定されたパスをContent Resolverで取得しますが、
     * ContentResolverでの取得に失敗すれば、ファイルパスをそのまま返す。
     * 
     * @param context
     *            　コンテキスト
     * @param srcUri
     *            　Uri
     * @return パス
     */
    public static String resolveFilePath(Context context, Uri srcUri)
    {
        String path = null;
        // Asks the content resolver for the MediaStore DATA column of the Uri and reads only the
        // first row.
        Cursor cursor = context.getContentResolver().query(srcUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        // A null cursor, a cursor with no rows or a null DATA value falls back to the Uri's own path.
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path == null)
        {
            path = srcUri.getPath();
        }
        // Every send method except sendChangeImageMessage calls this method, so each of those
        // sends also requests a garbage collection.
        System.gc();
        if (AppLog.isDebugLoggable())
        {
            AppLog.debugLog(logTag, "get path : " + path);
        }
        return path;
    }
    
    /**
     * 保存用のメッセージをサービスに送信する。
     * インスタンスがなければ生成のみ行う。
     * 
     * @param context
     *            Context
     * @param saveSize
     *            保存サイズ
     * @param path
     *            保存パス
     * @param isShare
     *            共有する
     * @param orientation
     *            Orientation
     */
    public static void sendSaveMessage(BaseEditActivity context, String saveSize,
            String path, boolean isShare, int orientation)
    {
        // With no instance, one is created with default values and the call returns without
        // sending, so the first call after startup or after clearInstance is dropped.
        if(instance == null)
        {
            instance = new ArtFilterController();
            return;
        }
        
        // Nothing is sent until setServiceMessenger has supplied a non-null service Messenger.
        if (instance.serviceMessenger != null)
        {
            // The save message shares code 522 with sendPreviewMessage, and keyArtFilterIsSave,
            // true here, distinguishes the two. The path is resolved again from the stored target
            // Uri on each call.
            Message msg = Message.obtain(null, 522);
            Bundle data = new Bundle(context.getClassLoader());
            data.putInt("keyArtFilterNumber", instance.getArtFilterNumber());
            data.putString("keyArtFilterTargetPath", resolveFilePath(context, instance.getTargetUri()));
            data.putString("keyArtFilterSaveSize", saveSize);
            data.putBoolean("keyArtFilterIsSave", true);
            data.putByte("keyArtFilterPartColorHue", instance.getPartColorHue());
            data.putString("keyArtFilterSavePath", path);
            data.putByte("keyArtFilterRoughMonochromeFilterEffect",
                    instance.getRoughMonochromeFilterEffect());
            data.putByte("keyArtFilterRoughMonochromeColorTone",
                    instance.getRoughMonochromeColorTone());
            data.putBoolean("keyArtFilterIsShare", isShare);
            data.putInt("Orientation", orientation);
            // Unlike the preview message, the save message also carries the tone-control levels,
            // the color-creator values, the share flag and the save path.
            data.putInt("keyArtFilterArtEffectNumber", instance.getArtEffectNumber());
            data.putShort("keyToneControlDark", instance.getToneControlDark());
            data.putShort("keyToneControlHigh", instance.getToneControlHigh());
            data.putShort("keyToneControlMiddle", instance.getToneControlMiddle());
            data.putInt("keyColorCreatorColor", instance.getColorCreatorColor());
            data.putInt("keyColorCreatorVivid", instance.getColorCreatorVivid());
            msg.setData(data);
            msg.replyTo = instance.replyMessenger;
            // A failed send is only logged together with the target Uri, and the caller is not
            // told.
            try
            {
                instance.serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                AppLog.errorLog(logTag, "sendMessageForSave." + instance.getTargetUri());
            }
        }
    }
    
    /**
     * 画像変更のメッセージをサービスに送信する。
     * インスタンスがなければ生成のみ行う。
     * 
     */
    public static void sendChangeImageMessage(final BaseEditActivity context)
    {
        if(instance == null)
        {
            instance = new ArtFilterController();
            return;
        }
        
        if (instance.serviceMessenger != null)
        {
            // Code 524 is sent with an empty Bundle, so only the what code and replyTo carry
            // information.
            Message msg = Message.obtain(null, 524);
            Bundle data = new Bundle(context.getClassLoader());
            msg.setData(data);
            msg.replyTo = instance.replyMessenger;
            try
            {
                instance.serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                AppLog.errorLog(logTag, "sendMessageForChangeImage.");
            }
        }
    }
    
    /**
     * プレビュー用のメッセージをサービスに送信する。
     * インスタンスがなければ生成のみ行う。
     * 
     * @param context
     *            Context
     * @param displaySize
     *            表示サイズ
     * @param orientation
     *            Orientation
     * @param resizeSize
     *            RESIZE サイズ
     */
    public static void sendPreviewMessage(BaseEditActivity context, final Point displaySize, final Point resizeSize,
            final int orientation)
    {
        if(instance == null)
        {
            instance = new ArtFilterController();
            return;
        }

        if (instance.serviceMessenger != null)
        {
            // Uses the same code as sendSaveMessage, but with keyArtFilterIsSave false, and with
            // display and resize sizes in place of the save path and tone values.
            Message msg = Message.obtain(null, 522);
            Bundle data = new Bundle(context.getClassLoader());
            data.putInt("keyArtFilterNumber", instance.getArtFilterNumber());
            data.putInt("keyArtFilterArtEffectNumber", instance.getArtEffectNumber());
            data.putString("keyArtFilterTargetPath", resolveFilePath(context, instance.getTargetUri()));
            int x = displaySize.x;
            int y = displaySize.y;
            // Puts the display size in portrait order by swapping the values when width exceeds
            // height; for example, 1920x1080 becomes 1080x1920. The caller's Point is changed in
            // place, so the swap is still visible after the method returns.
            if (x > y)
            {
                displaySize.x = y;
                displaySize.y = x;
            }
            data.putInt("Orientation", orientation);
            // resizeSize is sent unchanged, without the portrait swap.
            data.putInt("resize_width", resizeSize.x);
            data.putInt("resize_height", resizeSize.y);
            data.putInt("keyArtFilterDisplayWidth", displaySize.x);
            data.putInt("keyArtFilterDisplayHeight", displaySize.y);
            data.putBoolean("keyArtFilterIsSave", false);
            data.putByte("keyArtFilterPartColorHue", instance.getPartColorHue());
            data.putByte("keyArtFilterRoughMonochromeFilterEffect",
                    instance.getRoughMonochromeFilterEffect());
            data.putByte("keyArtFilterRoughMonochromeColorTone",
                    instance.getRoughMonochromeColorTone());
            msg.setData(data);
            msg.replyTo = instance.replyMessenger;
            try
            {
                instance.serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                AppLog.errorLog(logTag, "sendMessageForPreview." + instance.getTargetUri());
            }
        }
    }
    
    /**
     * 表示サイズのメッセージをサービスに送信する。
     * インスタンスがなければ生成のみ行う。
     * 
     * @param context
     *            Context
     * @param displaySize
     *            Point
     * @param orientation
     *            向き
     */
    public static void sendDisplaySizeMessage(BaseEditActivity context, final Point displaySize,
            final int orientation)
    {
        if(instance == null)
        {
            instance = new ArtFilterController();
            return;
        }

        if (instance.serviceMessenger != null)
        {
            // Code 525 carries the resolved target path, the display size exactly as given (no
            // swap) and the orientation.
            Message msg = Message.obtain(null, 525);
            Bundle data = new Bundle(context.getClassLoader());
            data.putString("keyArtFilterTargetPath", resolveFilePath(context, instance.getTargetUri()));
            data.putInt("keyArtFilterDisplayWidth", displaySize.x);
            data.putInt("keyArtFilterDisplayHeight", displaySize.y);
            data.putInt("Orientation", orientation);
            msg.setData(data);
            msg.replyTo = instance.replyMessenger;
            try
            {
                instance.serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                AppLog.errorLog(logTag, "sendMessageForChangeImage.");
            }
        }
    }
    
    /**
     * インスタンスを取得する。なければ生成する。
     */
    public static ArtFilterController getInstance()
    {
        // Unlike the send methods, this returns the new instance at once, so setters can be
        // applied before the first send.
        if(instance == null)
        {
            instance = new ArtFilterController();
        }
        return instance;
    }
    
    /**
     * アートエフェクト番号を設定する。
     *
     * @param artEffectNumber
     *            アートエフェクト番号
     */
    public void setArtEffectNumber(final int artEffectNumber)
    {
        this.artEffectNumber = artEffectNumber;
    }
    
    /**
     * サービス側のMessengerを設定する。
     * 
     * @param serviceMessenger
     *            Messenger
     */
    public void setServiceMessenger(final Messenger serviceMessenger)
    {
        this.serviceMessenger = serviceMessenger;
    }
    
    /**
     * カラークリエーターの色を設定する。
     * 
     * @param color
     *            色
     */
    public void setColorCreatorColor(final int color)
    {
        // The color-creator color and vividness are included only in save messages.
        this.colorCreatorColor = color;
    }
    
    /**
     * ツールが有効か否かを設定する。
     * 
     * @param toolFlag
     *            ツールのID
     * @param enabled
     *            有効か否か
     */
    public void setToolEnabled(int toolFlag, final boolean enabled)
    {
        // Delegates to ToolFlags, which ignores an ID that matches none of its cases.
        this.toolFlags.setEnabled(toolFlag, enabled);
    }
    
    /**
     * カラークリエーターの彩度を設定する。
     * 
     * @param vivid
     *            彩度
     */
    public void setColorCreatorVivid(final int vivid)
    {
        this.colorCreatorVivid = vivid;
    }
    
    /**
     * ラフモノクロームの調色を設定する。
     * 
     * @param colorTone
     *            調色
     */
    public void setRoughMonochromeColorTone(final byte colorTone)
    {
        // Both rough-monochrome values are included in preview and save messages.
        this.roughMonochromeColorTone = colorTone;
    }
    
    /**
     * トーンコントロール（シャドウ）を設定する。
     * 
     * @param level
     *            色調整用
     */
    public void setToneControlDark(final short level)
    {
        // The three tone-control levels are included only in save messages, not in previews.
        this.toneControlDark = level;
    }
    
    /**
     * 画像が変更されたか否かを設定する。
     * 
     * @param changed
     *            変更されたか否か
     */
    public void setImageChanged(final boolean changed)
    {
        this.imageChanged = changed;
    }
    
    /**
     * 対象画像のUriを設定する。
     * 
     * @param targetUri
     *            Uri
     */
    public void setTargetUri(final Uri targetUri)
    {
        // sendSaveMessage, sendPreviewMessage and sendDisplaySizeMessage each resolve this Uri to
        // a path through resolveFilePath.
        this.targetUri = targetUri;
    }
    
    /**
     * フィルター名を設定する。
     * 
     * @param name
     *            フィルター名
     */
    public void setFilterName(String name)
    {
        this.filterName = name;
    }
    
    /**
     * ラフモノクロームのフィルター効果を設定する。
     * 
     * @param filterEffect
     *            フィルター番号
     */
    public void setRoughMonochromeFilterEffect(final byte filterEffect)
    {
        this.roughMonochromeFilterEffect = filterEffect;
    }
    
    /**
     * アートフィルター番号を設定する。
     * 
     * @param number
     *            ArtFilterの種類に対応している番号
     */
    public void setArtFilterNumber(int number)
    {
        this.artFilterNumber = number;
    }
    
    /**
     * トーンコントロール（ハイライト）を設定する。
     * 
     * @param level
     *            ハイライト
     */
    public void setToneControlHigh(final short level)
    {
        this.toneControlHigh = level;
    }
    
    /**
     * トーンコントロール（中間）を設定する。
     * 
     * @param level
     *            強さ
     */
    public void setToneControlMiddle(final short level)
    {
        this.toneControlMiddle = level;
    }
    
    /**
     * パートカラーの色相を設定する。
     * 
     * @param hue
     *            色相
     */
    public void setPartColorHue(final byte hue)
    {
        this.partColorHue = hue;
    }
    
    /**
     * カラークリエーターの色を取得する。
     * 
     * @return 色
     */
    public int getColorCreatorColor()
    {
        return this.colorCreatorColor;
    }
    
    public int getArtEffectNumber()
    {
        return this.artEffectNumber;
    }
    
    /**
     * ラフモノクロームの調色を取得する。
     * 
     * @return 調色
     */
    public byte getRoughMonochromeColorTone()
    {
        return this.roughMonochromeColorTone;
    }
    
    /**
     * トーンコントロール（シャドウ）を取得する。
     * 
     * @return 色調整
     */
    public short getToneControlDark()
    {
        return this.toneControlDark;
    }
    
    /**
     * ラフモノクロームのフィルター効果を取得する。
     * 
     * @return フィルター効果
     */
    public byte getRoughMonochromeFilterEffect()
    {
        return this.roughMonochromeFilterEffect;
    }
    
    /**
     * アートフィルター番号を取得する。
     * 
     * @return フィルター番号
     */
    public int getArtFilterNumber()
    {
        return this.artFilterNumber;
    }
    
    /**
     * トーンコントロール（ハイライト）を取得する。
     * 
     * @return ハイライト
     */
    public short getToneControlHigh()
    {
        return this.toneControlHigh;
    }
    
    /**
     * トーンコントロール（中間）を取得する。
     * 
     * @return 強さ
     */
    public short getToneControlMiddle()
    {
        return this.toneControlMiddle;
    }
    
    /**
     * パートカラーの色相を取得する。
     * 
     * @return 色相
     */
    public byte getPartColorHue()
    {
        return this.partColorHue;
    }
    
    /**
     * フィルター名を取得する。
     * 
     * @return フィルター名
     */
    public String getFilterName()
    {
        return this.filterName;
    }
    
    /**
     * 署名画像を追加する。
     * 
     * @param signActionImageView
     *            署名画像
     */
    public void addSignActionView(final SignActionImageView signActionImageView)
    {
        // Duplicates are kept, so the same view added twice is counted twice.
        this.signActionViews.add(signActionImageView);
    }
    
    /**
     * 署名画像をすべて削除する。
     */
    public void clearSignActionViews()
    {
        this.signActionViews.clear();
    }
    
    /**
     * 署名画像を削除する。
     * 
     * @param signActionImageView
     *            署名画像
     */
    public void removeSignActionView(final SignActionImageView signActionImageView)
    {
        // Removes only the first equal entry and does nothing if the view is not in the list.
        this.signActionViews.remove(signActionImageView);
    }
    
    /**
     * 署名画像の数を取得する。
     * 
     * @return 署名数
     */
    public int getSignActionViewCount()
    {
        return this.signActionViews.size();
    }
    
    /**
     * 署名画像の一覧を取得する。
     * 
     * @return 署名画像
     */
    public List<SignActionImageView> getSignActionViews()
    {
        // Returns the internal list itself, not a copy.
        return this.signActionViews;
    }
    
    /**
     * 対象画像のUriを取得する。
     * 
     * @return Uri
     */
    public Uri getTargetUri()
    {
        return this.targetUri;
    }
    
    /**
     * カラークリエーターの彩度を取得する。
     * 
     * @return 彩度
     */
    public int getColorCreatorVivid()
    {
        return this.colorCreatorVivid;
    }
    
    /**
     * 画像が変更されたか否かを取得する。
     * 
     * @return 変更したかどうか
     */
    public boolean isImageChanged()
    {
        return this.imageChanged;
    }
    
    /**
     * 切り抜き以外のいずれかのツールが有効か否か。
     * 
     * @return 結果
     */
    public boolean hasAnyToolEnabled()
    {
        // Delegates to ToolFlags.hasAnyEnabled, which ignores the cropper flag.
        return this.toolFlags.hasAnyEnabled();
    }
    
    /**
     * ツールが有効か否か。
     * 
     * @param toolFlag
     *            ツールのID
     * @return 結果
     */
    public boolean isToolEnabled(int toolFlag)
    {
        // Returns false for any ID that ToolFlags does not handle.
        return this.toolFlags.isEnabled(toolFlag);
    }
    
    /**
     * 返信先のMessengerを設定する。
     * 
     * @param messenger
     *            Messenger
     */
    public void setReplyMessenger(final Messenger messenger)
    {
        this.replyMessenger = messenger;
    }
    
    /**
     * 各ツールの有効状態。
     */
    public class ToolFlags
    {
        /** 切り抜きが有効か否か。 */
        public boolean cropperEnabled = false;
        
        /** 署名が有効か否か。 */
        public boolean signActionEnabled = false;
        
        /** ハイライト＆シャドウが有効か否か。 */
        public boolean highlightShadowEnabled = false;
        
        /** カラークリエーターが有効か否か。 */
        public boolean colorCreatorEnabled = false;
        
        /** アートフィルターが有効か否か。 */
        public boolean artFilterEnabled = false;
        
        /**
         * 有効か否かを設定するメソッド。
         *
         * @param toolFlag ツールのID
         * @param newState 有効か否か
         */
        public void setEnabled(int toolFlag, boolean newState)
        {
        	// String resource IDs serve here only as tool keys, and any other value leaves every
        	// flag unchanged.
        	switch (toolFlag)
            {
                case R.string.ID_ART_FILTER :
                    this.artFilterEnabled = newState;
                    break;
                case R.string.ID_CROPPER :
                	 this.cropperEnabled = newState;
                    break;
                case R.string.IDS_SIGN :
                    this.signActionEnabled = newState;
                    break;
                case R.string.ID_HIGHLIGHT_SHADOW :
                    this.highlightShadowEnabled = newState;
                    break;
                case R.string.ID_COLOR_CREATOR :
                    this.colorCreatorEnabled = newState;
                    break;
                default :
                    break;

            }
        }
        
        /**
         * 切り抜き以外のいずれかが有効か否か。
         * 
         * @return 結果
         */
        public boolean hasAnyEnabled()
        {
            // The cropper flag is left out, so a state where only cropperEnabled is true returns
            // false.
            return this.artFilterEnabled || colorCreatorEnabled || signActionEnabled || highlightShadowEnabled;
        }
        
        /**
         * 有効か否か。
         * @param toolFlag ツールタブのフラグ
         * 
         * @return 結果
         */
        public boolean isEnabled(int toolFlag)
        {
            // Starts as false, and that value is returned for any ID outside the five cases.
            boolean result = false;
            switch (toolFlag)
            {
                case R.string.ID_ART_FILTER :
                    result = this.artFilterEnabled;
                    break;
                case R.string.ID_CROPPER :
                	result = this.cropperEnabled;
                    break;
                case R.string.IDS_SIGN :
                	result = this.signActionEnabled;
                    break;
                case R.string.ID_HIGHLIGHT_SHADOW :
                	result = this.highlightShadowEnabled;
                    break;
                case R.string.ID_COLOR_CREATOR :
                	result = this.colorCreatorEnabled;
                    break;
                default :
            }
            return result;
        }
    }
}
