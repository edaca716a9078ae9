/*
 * Records finger strokes as a list of serializable paths on a square surface, repaints them on a
 * background thread, and writes the paths and PNG renderings to app-private files. The constructor
 * derives three related file names, sets up the paint and surface, then loads any saved path list.
 * Touch handlers, setters and the draw thread all read or replace the shared paths, paint,
 * background and imageMode under one lock, and each change asks the draw thread for a redraw. The
 * draw thread lives from surfaceCreated until surfaceDestroyed or release. Rendering at another
 * size scales the stored paths to that size, draws them, then scales them back.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import jp.garvefen.oipalette.AppLog;

/**
 * Drawing class
 */
public class EditHandSignSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = EditHandSignSurfaceView.class.getSimpleName();

    /**
     * Strokes in surface coordinates (0..size). clear, loadPaths, scalePaths and setPaths replace
     * the list object rather than emptying it; guarded by lock.
     */
    private ArrayList<SerializedPath> paths; //Path a series of drawing represents
    /**
     * Set on ACTION_DOWN; the ACTION_MOVE and ACTION_UP branches call lineTo on it without a null
     * check.
     */
    private SerializedPath currentPath; //Drawn path now
    private Paint linePaint; //Paint used for painting
    /**
     * True from ACTION_DOWN until ACTION_UP; ACTION_MOVE sets it again.
     */
    private boolean drawing; //Whether or not written
    /**
     * Already scaled to size x size by setBackGround; painted only while imageMode is true.
     */
    private Bitmap background = null;
    /**
     * Side length in pixels of the square surface buffer, and the coordinate space the paths are
     * stored in.
     */
    private int size;
    /**
     * Stroke width for thumbnails only; linePaint keeps its own width for live drawing and
     * renderBitmap.
     */
    private float baseStrokeWidth;

    /**
     * An empty name means there is no paths file: loadPaths yields an empty list and savePaths
     * writes nothing.
     */
    private String signPathsName = "";
    private String signThumbName = "";
    private String signPreviewName = "";

    private boolean imageMode = false;

    private PathChangeListener pathChangeListener; //Notifier when path changes

    /**
     * Makes generateFileNames a no-op once set. For a loaded sign it stays false, so a later
     * generateFileNames call swaps in fresh timestamped names.
     */
    private boolean newSign = false;

    /**
     * Cast to EditSignActivity on every ACTION_DOWN, so touches require that activity as the
     * context.
     */
    private Context context;

    public interface PathChangeListener {
        void onPathCountChanged(int pathCount);
    }

    private TextView guideView;
    /**
     * Shared by the UI thread and DrawThread; every read or replacement of paths, linePaint,
     * background and imageMode goes through it.
     */
    private Object lock = new Object(); // Exclusive control

    /**
     * Creates the view and loads the saved paths
     *
     * @param context
     * @param size surface size
     * @param baseStrokeWidth Line width when saving
     * @param signPathsName File name of saved data
     */
    public EditHandSignSurfaceView(Context context, int size, float baseStrokeWidth, String signPathsName) {
        super(context);
        this.size = size;
        this.baseStrokeWidth = baseStrokeWidth;
        this.signPathsName = signPathsName;
        this.context = context;
        // A saved name keeps everything after its first underscore: "handSignPath_1234" gives
        // "handSignPreview_1234" and "handSignThumb_1234". With no underscore, indexOf returns -1,
        // so the whole name is kept.
        if ("".equals(signPathsName)) { // When new generated, handwriting image generates the file name to save
            // Runs while newSign is still false, so the names are really generated; setting
            // newSign afterwards stops later calls from renaming.
            generateFileNames();
            newSign = true;
        } else { // Derive the other file names from the saved data file name
            newSign = false;
            signPreviewName = "handSignPreview_" + signPathsName.substring(signPathsName.indexOf("_") + 1);
            signThumbName = "handSignThumb_" + signPathsName.substring(signPathsName.indexOf("_") + 1);
        }
        // initialize registers the surface callback, so no draw thread exists yet and loadPaths
        // requests no redraw here.
        initialize();
        loadPaths();
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".EdithandSignSurfaceView()");
        }
    }

    private void startDrawThread() {
        // Stops any previous thread first so that only one thread ever locks the canvas.
        stopDrawThread();
        AppLog.logIfDebug(TAG, "create draw thread");
        drawThread = new DrawThread();
        drawThread.start();
    }

    /**
     * Initialization
     */
    private void initialize() {
        holder = this.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        setFocusable(true);
        // The buffer is fixed at size x size so path coordinates map one-to-one to surface pixels.
        holder.setFixedSize(size, size);
        holder.addCallback(this);
        paths = new ArrayList<SerializedPath>();
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        // Width 1 until setLineWidth is called.
        linePaint.setStrokeWidth(1);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        drawing = false;
    }

    private void stopDrawThread() {
        if(drawThread != null) {
            AppLog.logIfDebug(TAG, "release draw thread");
            drawThread.requestStop();
            drawThread = null;
        }
    }

    /**
     * Read the serialized vector drawing data of handwriting image from storage
     */
    private void loadPaths() {
        synchronized (lock) {
            if("".equals(signPathsName)) { // When new generated, handwriting image read ends with empty
                paths = new ArrayList<SerializedPath>();
                return;
            }
            FileInputStream pathsRead = null;
            ObjectInputStream pathsReader = null;

            try {
                pathsRead = getContext().openFileInput(signPathsName);
                pathsReader = new ObjectInputStream(pathsRead);
                // The file must hold the ArrayList written by savePaths; the unchecked cast trusts
                // that.
                paths = (ArrayList<SerializedPath>)pathsReader.readObject();
            } catch (FileNotFoundException fe) {
                AppLog.infoLog(TAG, "file not found");
                paths = new ArrayList<SerializedPath>();
            } catch (ClassNotFoundException ce) {
                AppLog.errorLogWithThrowable(TAG, "classnot found", ce);
                paths = new ArrayList<SerializedPath>();
            } catch (IOException ie) {
                AppLog.errorLogWithThrowable(TAG, "io exception", ie);
                paths = new ArrayList<SerializedPath>();
            } finally {
                try {
                    if(pathsRead != null) pathsRead.close();
                    if(pathsReader != null) pathsReader.close();
                } catch (Exception e2) { }
            }
            // Redraw with the loaded paths
            if(drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    /**
     * Returns null when the file cannot be opened; BitmapFactory.decodeStream also yields null for
     * undecodable data. FileNotFoundException is an IOException, so it is caught here.
     */
    public static Bitmap loadBitmap(String fileName, Context context) {
        FileInputStream is = null;
        Bitmap imageData = null;
        try {
            is = context.openFileInput(fileName);
            imageData = BitmapFactory.decodeStream(is);
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            try {
                if(is != null) is.close();
            } catch (Exception e2) { }
        }
        return imageData;
    }

    public int getLineAlpha() {
        return linePaint.getAlpha();
    }

    public int getLineColor() {
        return linePaint.getColor();
    }

    public float getLineWidth() {
        return linePaint.getStrokeWidth();
    }

    public PathChangeListener getPathChangeListener() {
        return pathChangeListener;
    }

    /**
     * Returns the live list object, not a copy; the lock only covers reading the reference.
     */
    public ArrayList<SerializedPath> getPaths() {
        synchronized (lock) {
            return paths;
        }
    }

    /**
     * Get the file name for storing handwriting image data
     * @return Handwriting image data file name
     */
    public String getSignPathsName() {
        return signPathsName;
    }

    public String getSignPreviewName() {
        return signPreviewName;
    }

    public String getSignThumbName() {
        return signThumbName;
    }


    /**
     * Generate file name
     *  - When registering newly, handwriting image,
     *  file name for storing thumbnails and pop-up checkpoint hand sign data when inputting have been generated.
     */
    public void generateFileNames() {
        if(newSign) return;
        // One timestamp feeds all three names so the paths, thumbnail and preview files stay
        // matched.
        long time = System.currentTimeMillis();
        signPathsName = "handSignPath_" + time;
        signThumbName = "handSignThumb_" + time;
        signPreviewName = "handSignPreview_" + time;
    }

    public void clear() {
        synchronized (lock) {
            // A new list leaves any list previously handed out by getPaths untouched. Files on
            // disk and the listener are not touched.
            paths = new ArrayList<SerializedPath>();
            if(drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    /**
     * Scales the stored paths to outputSize, draws them with linePaint (colour, alpha and unscaled
     * stroke width) onto a transparent bitmap, then scales back. Example: size 600, outputSize 300
     * scales by 0.5, then by 2.0.
     */
    public Bitmap renderBitmap(int outputSize) {

        // Skipped when the sizes match, so no scaling happens for same-size output.
        if(outputSize != size) {
            scalePaths(size, outputSize);
        }

        Bitmap signBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas signCanvas = new Canvas(signBitmap);

        synchronized (lock) {
            for(int i = 0; i < paths.size(); i++) {
                signCanvas.drawPath(paths.get(i), linePaint);
            }
        }

        if(outputSize != size) {
            scalePaths(outputSize, size);
        }

        return signBitmap;
    }

    /**
     * Size specification
     *  - Handwriting image is saved only as the image of square.
     * @param outputSize Length of one side of saved handwriting image, in units of pixel
     */
    public Bitmap renderThumbnail(int outputSize) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".getBitmapForThumb()");
        }

        if(outputSize != size) {
            scalePaths(size, outputSize);
        }

        Bitmap thumBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas thumCanvas = new Canvas(thumBitmap);

        // The thumbnail copies linePaint but forces full opacity and uses baseStrokeWidth.
        // Example: 0x80000000 becomes 0xFF000000.
        Paint pointPaint = new Paint(linePaint);
        int lineColor = pointPaint.getColor();
        int red = Color.red(lineColor);
        int green = Color.green(lineColor);
        int blue = Color.blue(lineColor);

        lineColor = Color.argb(255, red, green, blue);
        pointPaint.setColor(lineColor);
        pointPaint.setStrokeWidth(baseStrokeWidth);
        pointPaint.setAntiAlias(true);

        Paint blankPaint = new Paint(linePaint);
        blankPaint.setColor(Color.WHITE);
        // Example: baseStrokeWidth 10 gives a 25 px white halo, 7.5 px wider than the line on each
        // side.
        blankPaint.setStrokeWidth(baseStrokeWidth * 1.8f + 7.0f);
        blankPaint.setAntiAlias(true);

        int alpha = Color.alpha(linePaint.getColor());
        // Alpha comes from the same colour, so this tests only for RGB black, whatever the alpha.
        boolean isBlackLine = linePaint.getColor() == Color.argb(alpha, 0, 0, 0);

        synchronized (lock) {
            // For black lines a white halo is drawn first under every stroke, then the strokes on
            // top.
            if(isBlackLine) {
                for(int i = 0; i < paths.size(); i++) {
                    thumCanvas.drawPath(paths.get(i), blankPaint);
                }
            }

            for(int i = 0; i < paths.size(); i++) {
                thumCanvas.drawPath(paths.get(i), pointPaint);
            }
        }

        if(outputSize != size) {
            scalePaths(outputSize, size);
        }

        return thumBitmap;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public void release() {
        AppLog.logIfDebug(TAG, TAG + ".release");
        stopDrawThread();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Check major touch events
        boolean needRedraw = false;

        synchronized (lock) {
            // Actions other than the three below leave needRedraw false and change nothing.
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                drawing = true;
                hideGuide();
                // Any touch enables the activity's done action and hides the guide text.
                EditSignActivity activity = (EditSignActivity)context;
                activity.setDoneEnabled(true);
                currentPath = new SerializedPath();
                currentPath.moveTo(x, y);
                // The new stroke is appended at once so the draw thread shows it from its first
                // point.
                paths.add(currentPath);
                needRedraw = true;
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                drawing = true;
                currentPath.lineTo(x, y);

                // Replace the last entry with the updated path
                paths.remove(paths.size() -1);
                paths.add(currentPath);
                needRedraw = true;
            }
            break;

            case MotionEvent.ACTION_UP: {
                currentPath.lineTo(x, y);

                paths.remove(paths.size() - 1);
                paths.add(currentPath);
                drawing = false;

                // The listener hears the new count only when a stroke ends, never per move.
                if(pathChangeListener != null) {
                    pathChangeListener.onPathCountChanged(paths.size());
                }
                needRedraw = true;
            }
            break;
            }

            // Redraw surface if there is a change
            if(needRedraw && drawThread != null) {
                drawThread.requestRedraw();
            }
        }
        //End processing with this event
        return true;
    }

    /**
     * Replaces the list and saves at once; savePaths skips an empty list or empty name. No redraw
     * is requested here.
     */
    public void setPaths(ArrayList<SerializedPath> paths) {
        synchronized (lock) {
            this.paths = paths;
        }
        savePaths();
    }

    /**
     * Change background data
     *  - Guideline of handwriting is set in the background
     * @param bitmap Resource data for background
     */
    public void setBackGround(Bitmap bitmap) {
        if(bitmap == null) return;
        synchronized (lock) {
            // Stretched to size x size without filtering, whatever the source's aspect ratio.
            background = Bitmap.createScaledBitmap(bitmap, size, size, false);
            if(drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    public void setGuideView(TextView guideView) {
        this.guideView = guideView;
    }

    public void setImageMode(boolean imageMode) {
        synchronized (lock) {
            this.imageMode = imageMode;
            if(drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    /**
     * Change alpha value of line color
     * @param newLineAlpha color setting value (alpha)
     */
    public void setLineAlpha(int newLineAlpha) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".setLineAlpha()" + " alpha: " + newLineAlpha);
        }
        synchronized (lock) {
            // Paint.setAlpha changes only the alpha and keeps the RGB.
            linePaint.setAlpha(newLineAlpha);
            if(drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    /**
     * Change line color
     * @param newLineColor RGB value to set color
     */
    public void setLineColor(int newLineColor) {
        synchronized (lock) {
            // Keeps the current alpha and takes only RGB from the argument: 0x80FF0000 with alpha
            // 255 becomes 0xFFFF0000.
            int alpha = linePaint.getAlpha();
            int red = Color.red(newLineColor);
            int green = Color.green(newLineColor);
            int blue = Color.blue(newLineColor);
            int color = Color.argb(alpha, red, green, blue);
            linePaint.setColor(color);
            if(drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    /**
     * Change line thickness
     * @param newLineWidth Line width in pixels
     */
    public void setLineWidth(float newLineWidth) {
        synchronized (lock) {
            // Affects live drawing and renderBitmap; thumbnails use baseStrokeWidth instead.
            linePaint.setStrokeWidth(newLineWidth);
            if(drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    public void setPathChangeListener(PathChangeListener pathChangeListener) {
        this.pathChangeListener = pathChangeListener;
    }

    public void setSignPathsName(String signPathsName) {
        this.signPathsName = signPathsName;
    }

    public void setSignPreviewName(String signPreviewName) {
        this.signPreviewName = signPreviewName;
    }

    public void setSignThumbName(String signThumbName) {
        this.signThumbName = signThumbName;
    }

    /**
     * SurfaceHolder.Callback implementation
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".surfaceChanged: width: " + width + " height: " + height);
        }
    }

    /**
     * SurfaceHolder.Callback implementation
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".surfaceCreated");
        }
        // A canvas can be locked only once the surface exists, so the thread is started here.
        startDrawThread();
    }

    /**
     * SurfaceHolder.Callback implementation
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".surfaceDestroyed");
        }
        // After this the draw thread ends and later redraw requests are dropped, since drawThread
        // is null.
        stopDrawThread();
    }

    /**
     * Save hand sign information
     */
    public void savePaths() {
        synchronized (lock) {
            // An empty sign is never written, so clearing and saving leaves any earlier file as it
            // was.
            if(paths == null || paths.size() < 1) return;
            if("".equals(signPathsName)) return;

            FileOutputStream pathsWrite = null;
            ObjectOutputStream outStream = null;
            try {
                // MODE_PRIVATE replaces an existing file of the same name.
                pathsWrite = getContext().openFileOutput(signPathsName, Context.MODE_PRIVATE);
                outStream = new ObjectOutputStream(pathsWrite);
                outStream.writeObject(paths);
            } catch (Exception e2) {
                AppLog.errorLogWithThrowable(TAG, "save error", e2);
            } finally {
                try {
                    // Closing the object stream also closes the file stream; the second close is
                    // then a no-op.
                    if(outStream != null) outStream.close();
                    if(pathsWrite != null) pathsWrite.close();
                } catch (Exception e3) { }
            }
        }
    }

    /**
     * Save image
     *  - Stores the thumbnail image and the preview image of the hand sign,
     *  - Returns true if all save is completed normally
     * @return Save successful
     */
    public boolean saveSignImage(int signSize) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".saveSignImage()");
        }

        // Only the emptiness check holds the lock; each render below takes it again per step.
        synchronized (lock) {
            if (paths == null || paths.size() < 1) {
                // Image not saved if empty
                return false;
            }
        }

        if(AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".saveSignImage()");
        }

        boolean result = false;
        // Both images come out at signSize; each render scales the paths and restores them to
        // size.
        Bitmap thumBitmap = renderThumbnail(signSize);
        Bitmap signBitmap = renderBitmap(signSize);
        FileOutputStream thumOutput = null;
        FileOutputStream signOutput = null;

        try {
            //   - If the file name is duplicated, the old file is overwritten
            thumOutput = context.openFileOutput(signThumbName, Context.MODE_PRIVATE);
            thumBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumOutput);
            thumBitmap.recycle();

            signOutput = context.openFileOutput(signPreviewName, Context.MODE_PRIVATE);
            signBitmap.compress(Bitmap.CompressFormat.PNG, 100, signOutput);
            signBitmap.recycle();

            // Reached only if both files were opened and compressed without an exception.
            result = true;
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(TAG, "save error", e);
        } finally {
            if(thumOutput != null) {
                try {
                    thumOutput.close();
                } catch (Exception e3) { }
            }
            if(signOutput != null) {
                try {
                    signOutput.close();
                } catch (Exception e3) { }
            }
        }
        return result;
    }

    /**
     * Builds new scaled paths with SerializedPath.scale at factor sizeTo/sizeFrom (600 to 300
     * gives 0.5) and swaps in a fresh list, so currentPath is no longer one of its entries.
     */
    public void scalePaths(float sizeFrom, float sizeTo) {
        synchronized (lock) {
            if (paths == null) return;
            AppLog.debugLog(TAG," scalePath   beforeSize = "+ sizeFrom + "   afterSize = "+sizeTo);
            ArrayList<SerializedPath> newPaths = new ArrayList<SerializedPath>();
            float scale = sizeTo/sizeFrom;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "path scale: " + scale);
            }
            for(SerializedPath p : paths) {
                newPaths.add(p.scale(scale));
            }
            paths = new ArrayList<SerializedPath>(newPaths);
            if (drawThread != null) {
                drawThread.requestRedraw();
            }
        }
    }

    /**
     * Called from ACTION_DOWN; does nothing until setGuideView has supplied a view.
     */
    public void hideGuide() {
        if (guideView == null) return;
        guideView.setVisibility(View.GONE);
    }

    /**
     * Thread to draw
     *  - Drawing of lines is done off the GUI thread
     */
    private class DrawThread extends Thread {
        /**
         * Cleared by requestStop; the loop checks it after each frame and each wait.
         */
        private boolean running = true;

        /**
         * Set by requestRedraw and cleared by the thread before it draws the next frame.
         */
        private boolean redrawRequested = false;

        /**
         * End the thread
         */
        public synchronized void requestStop() {
            AppLog.logIfDebug(TAG, "stopThread");
            running = false;
            // Wakes the thread from wait so it can see running is false and leave the loop.
            notify();
        }

        /**
         * Update drawing
         */
        public synchronized void requestRedraw() {
            if(AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "updateDraw()");
            }
            redrawRequested = true;
            // A request made while a frame is drawing is kept in the flag, so the thread draws
            // again instead of waiting.
            notify();
        }

        @Override
        public void run() {
            // Draws one frame, then blocks until a redraw or stop is requested. The first frame is
            // drawn without any request.
            while(running) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas(null);
                    // With no canvas it sleeps 500 ms, then waits like after a normal frame, so
                    // the next attempt comes with the next request.
                    if(canvas == null) {
                        AppLog.logIfDebug(TAG, "canvas is null");
                        SystemClock.sleep(500);
                    } else {
                        synchronized (lock) {
                            // The whole square is refilled each frame because every stroke is
                            // redrawn from scratch.
                            Rect rect = new Rect();
                            rect.set(0, 0, size, size);
                            Paint clearPent = new Paint();

                            // Use a gray background when the line color is white
                            if(Color.red(linePaint.getColor()) == 255 &&
                                    Color.green(linePaint.getColor()) == 255 &&
                                    Color.blue(linePaint.getColor()) == 255) {
                                clearPent.setColor(Color.GRAY);
                            } else {
                                clearPent.setColor(Color.WHITE);
                            }
                            // The fill colour checks only RGB, so a white line of any alpha gets a
                            // gray background.
                            canvas.drawRect(rect, clearPent);

                            // Draw background
                            if(background != null && imageMode) {
                                canvas.drawBitmap(background, 0, 0, null);
                            }

                            // Draw vector path
                            for(int i = 0; i < paths.size(); i++) {
                                canvas.drawPath(paths.get(i), linePaint);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.errorLogWithThrowable(TAG, "EditHandSignSurfaceView drawing error", e);
                } finally {
                    if(canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                // Waits on the thread's own monitor, not lock, so touch handling never blocks on
                // an idle thread; the while loop guards against spurious wakeups.
                synchronized(this) {
                    try {
                        while(running && !redrawRequested) {
                            wait();
                        }
                    } catch (InterruptedException e) { }
                    // Cleared after waking so one request yields exactly one more frame.
                    redrawRequested = false;
                }
            }
            AppLog.logIfDebug(TAG, "DrawThread finish");
        }
    }

    /**
     * Set in initialize and used by DrawThread to lock and post the canvas.
     */
    SurfaceHolder holder;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed or release; every redraw request
     * checks it first.
     */
    private DrawThread drawThread = null;
}
