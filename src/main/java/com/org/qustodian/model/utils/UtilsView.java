/*
 * Builds preview bitmaps for multimedia resources and also copies and searches lists of screens
 * and messages. transformImagePreview drives the image path. It picks a target size from display
 * density or size, then loads the bitmap from the MultimediaResourceManager data table, or from a
 * file if that fails. It scales the bitmap with resizeImage, and for type 1 images it also
 * composites, rounds and composites again. It then writes the result as PNG either to a file or
 * back into the data table. The only shared state is the static logger.
 */
package com.org.qustodian.model.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.org.qustodian.activities.R;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Screen;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

public class UtilsView {

    /**
     * Shared by the static helpers; transformImagePreview declares a local logger of the same name
     * that shadows this one.
     */
    private static LogManager logger = LogManager.getInstance();

    /**
     * Returns a new ARGB_8888 bitmap of the same size whose corners outside a rounded rectangle
     * are transparent; radius is in pixels and is used for both the x and y corner radii.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {

        //Create new bitmap, width and height same as source bitmap
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        //Draw Rounded bitmap as mask
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = radius;

        paint.setAntiAlias(true);
        // Clears the canvas to alpha 0 so that pixels outside the rounded rectangle stay empty and
        // are dropped by SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the opaque alpha of this colour matters; SRC_IN replaces its colour with the source
        // pixels.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);


        // Set only after the mask is drawn, so the mask itself is painted normally and only the
        // source bitmap is clipped to it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //Draw source bitmap
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Fits the bitmap into widthPreview x heightPreview, keeping its aspect ratio: larger images
     * shrink and narrower ones grow to the width limit. A null input returns null, and if scaling
     * throws, the exception is logged and the unscaled source is returned.
     */
    public static Bitmap resizeImage(Bitmap srcBitmap, int widthPreview, int heightPreview) {
        int maxWidthSize = widthPreview;
        int maxHeightSize = heightPreview;
        Bitmap newBitmap = srcBitmap;
        if (srcBitmap == null) {
            newBitmap = null;
        } else {

            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();

            int newWidth = srcBitmap.getWidth();
            int newHeight = srcBitmap.getHeight();
            boolean isBigger = false;

            // if the width is greater
            // than allowed width
            if (srcWidth > maxWidthSize) {
                newWidth = maxWidthSize;
                // calculate reducing percentage
                float differentPercent = ((float) srcWidth - newWidth) / srcWidth;
                int differentHeight = Math.round(srcHeight * differentPercent);
                newHeight = srcHeight - differentHeight;
                isBigger = true;
            }
            // if the height is greater
            // than allowed height
            if (newHeight > maxHeightSize) {
                // Example: 400x600 into 400x300 gives percent 0.5, differentWidth 200, so the
                // result is 200x300.
                float differentPercent = ((float) newHeight - maxHeightSize) / newHeight;
                int differentWidth = Math.round(newWidth * differentPercent);
                newWidth = newWidth - differentWidth;
                newHeight = maxHeightSize;
                isBigger = true;
            }
            // Upscaling only happens when nothing was shrunk and the width is under the limit.
            // Example: 100x50 into 200x200 gives newWidth 200 and newHeight 50*200/100 = 100.
            if (!isBigger) {

                if (newWidth < maxWidthSize) {

                    newWidth = (int) widthPreview;

                    // Integer arithmetic multiplies before dividing, so the result is truncated,
                    // not rounded.
                    newHeight = (srcHeight * maxWidthSize / srcWidth);
                    if (newHeight > maxHeightSize) {
                        newHeight = maxHeightSize;
                        newWidth = (srcWidth * maxHeightSize / srcHeight);
                    }
                }
            }

            // This is the value returned when createScaledBitmap throws.
            newBitmap = srcBitmap;
            try {
                newBitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth,
                        newHeight, true);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "UtilsView", "resizeImage", "exception:" + e.getMessage());
            }
        }
        // return scaled bitmap
        return newBitmap;

    }

    /**
     * Draws bmpToCenter with CENTER gravity inside a widthPreview x heigthPreview box at the
     * top-left of a mutable copy of background_basic_brand_icon. The returned bitmap has the
     * resource's size, not the preview size.
     */
    private static Bitmap drawCenterRect(int widthPreview, int heigthPreview, Bitmap bmpToCenter, Context context, int type) {
        int widthRect = widthPreview;
        int heightRect = heigthPreview;

        BitmapDrawable illustration = new BitmapDrawable(context.getResources(), bmpToCenter);
        // The copy is made mutable because a Canvas can only draw into a mutable bitmap, and a
        // decoded resource is not one.
        Bitmap bmpReturned = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_basic_brand_icon).copy(Bitmap.Config.ARGB_8888, true);

        illustration.setBounds(0, 0, widthRect, heightRect);

        Canvas imageCanvas = new Canvas(bmpReturned);

        illustration.setGravity(Gravity.CENTER);
        // Makes the drawable scale the bitmap to the canvas density, so it keeps its pixel size
        // relative to the background.
        illustration.setTargetDensity(imageCanvas);
        illustration.draw(imageCanvas);
        return bmpReturned;
    }

    /**
     * For type 1, draws bmpToDraw centred onto a mutable copy of background_brand_icon and returns
     * that copy. For type 2, it draws the bitmap onto itself and returns it.
     */
    private static Bitmap drawShadow(Bitmap bmpToDraw, Context context, int type, int widthPreview, int heightPreview) {

        Bitmap tempBitmap = null;
        BitmapDrawable drawableIcon = new BitmapDrawable(context.getResources(), bmpToDraw);
        drawableIcon.setBounds(0, 0, widthPreview, heightPreview);
        if (1 == type) {
            tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_brand_icon).copy(Bitmap.Config.ARGB_8888, true);

        } else if (2 == type) {
            tempBitmap = bmpToDraw;
        }

        Canvas c = new Canvas(tempBitmap);

        drawableIcon.setTargetDensity(c);
        drawableIcon.setGravity(Gravity.CENTER);
        drawableIcon.draw(c);

        return tempBitmap;
    }

    /**
     * Decodes the image file at path name. Returns null when name is null, when the file cannot be
     * opened or decoded, or when an exception is thrown, which is logged.
     */
    public static Bitmap getBitmapFromFile(String name, Context context) {
        Bitmap bm = null;
        if (name != null) {
            InputStream is;
            try {
                is = new FileInputStream(name);
                // Wrapping the stream replaces its skip with one that keeps going until n bytes
                // are skipped or EOF is reached.
                FlushedInputStream fInputStream = new FlushedInputStream(is);
                bm = BitmapFactory.decodeStream(fInputStream);
                fInputStream.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "UtilsView", "getBitmapFromFile", "exception:" + e.getMessage());
            }

        }
        return bm;
    }

    /**
     * Decodes the raw bytes stored under name in the MultimediaResourceManager data table. Returns
     * null when name is null, when there is no entry, or when BitmapFactory cannot decode the
     * bytes.
     */
    public static Bitmap getBitmapFromCache(String name, Context context) {
        Bitmap bitmap = null;
        if (name != null) {
            byte[] image = MultimediaResourceManager.getInstance().getFromDataTable(name);
            if (image != null) {
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            }

        }
        return bitmap;
    }

    /**
     * Only type 1 (square brand icon) and type 2 (message image with height about 0.83 of width)
     * are processed; any other type returns without doing anything. Nothing is written if no
     * bitmap can be loaded.
     */
    public static void transformImagePreview(Context context, MultimediaResource mr) {


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        // Width of the default display in pixels; it sets type 2 preview sizes and the corner
        // radius.
        int width = display.getWidth();

        int widthPreview = 0;
        int heightPreview = 0;
        int radiusCorner = 0;
        LogManager logger = LogManager.getInstance();


        // type 1: brand icon, type 2: message icon
        if (mr.getTypeImage() == 1 || mr.getTypeImage() == 2) {

            if (mr.getTypeImage() == 1) {
                logger.log(Level.INFO, "UtilsView", "transformImagePreview", "Brand Icon: " + mr.getName());
                // Square size from getBrandSize; for example, density 2.0 gives a 100x100 preview.
                int dimension = UtilsView.getBrandSize(context.getResources().getDisplayMetrics().density);

                widthPreview = dimension;
                heightPreview = widthPreview;

            } else if (mr.getTypeImage() == 2) {
                logger.log(Level.INFO, "UtilsView", "transformImagePreview", "Message Icon: " + mr.getName());

                int maxHeight = context.getResources().getDisplayMetrics().heightPixels;

                // The screen height picks the fraction of width used. Example: 720x1280 gives
                // 720x597. Example: 320x480 uses 0.7, giving 224x185 after int truncation.
                if (maxHeight > 500) {

                    widthPreview = width;
                    heightPreview = (int) (width * 0.83);
                } else if (maxHeight > 320 && maxHeight <= 500) {
                    widthPreview = (int) (width * 0.7);
                    heightPreview = (int) (width * 0.7 * 0.83);
                } else if (maxHeight <= 320) {

                    widthPreview = (int) (width * 0.5);
                    heightPreview = (int) (width * 0.5 * 0.83);
                }
            }


            // The in-memory data table is tried before disk, so an image stored there earlier by
            // this method is reused.
            Bitmap bm = getBitmapFromCache(mr.getName(), context);
            if (bm == null) {
                String filename = FileUtils.getInstance(context).getMediaPathForReading(mr);
                if (filename != null) {
                    bm = getBitmapFromFile(filename, context);
                }
            }

            if (bm != null) {
                bm = UtilsView.resizeImage(bm, widthPreview, heightPreview);
                // The order is: scale, centre on the basic background, round the corners (for
                // example 15 px on a 720 px wide screen), then draw onto the brand background.
                if (mr.getTypeImage() == 1) {
                    radiusCorner = UtilsView.getRadiusCornerImg(width);
                    bm = UtilsView.drawCenterRect(widthPreview, heightPreview, bm, context, mr.getTypeImage());
                    bm = UtilsView.getRoundedCornerBitmap(bm, radiusCorner);
                    bm = UtilsView.drawShadow(bm, context, mr.getTypeImage(), widthPreview, heightPreview);
                }

                // A null path sends the encoded image to the in-memory tables instead of a file.
                String outFileName = FileUtils.getInstance(context).getMediaPathForSaving(mr.getType(), mr.getTypeImage(), mr.getFilename());
                if (outFileName == null) {

                    // No output path: keep the image in the data table.

                    try {

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        // PNG is lossless, so the quality value 90 has no effect on the output.
                        bm.compress(Bitmap.CompressFormat.PNG, 90, stream);
                        byte[] imageArray = stream.toByteArray();
                        stream.close();

                        MultimediaResourceManager.getInstance().putInDataTable(mr.getName(), imageArray);
                        // Records the resource type under the same name key as the image bytes.
                        MultimediaResourceManager.getInstance().putInTypeTable(mr.getName(), mr.getType());
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else {

                    // Store as file

                    try {
                        OutputStream stream;
                        stream = new FileOutputStream(outFileName);
                        bm.compress(Bitmap.CompressFormat.PNG, 90, stream);
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Copies the elements in order into a new ArrayList; the elements themselves are shared, not
     * copied.
     */
    public static ArrayList<Screen> copyScreensVectorToArrayList(Vector<Screen> v) {

        ArrayList<Screen> list = new ArrayList<Screen>();
        for (int i = 0; i < v.size(); i++) {
            list.add(v.elementAt(i));
        }
        return list;
    }

    /**
     * Same order-preserving, shallow copy as the Screen version, for messages.
     */
    public static ArrayList<Message> copyMessagesVectorToArrayList(Vector<Message> v) {

        ArrayList<Message> list = new ArrayList<Message>();
        for (int i = 0; i < v.size(); i++) {
            list.add(v.elementAt(i));
        }
        return list;
    }

    /**
     * Reverse direction: builds a new Vector holding the same Message references in list order.
     */
    public static Vector<Message> copyMessageListToVector(List<Message> list) {
        Vector<Message> resV = new Vector<Message>();
        for (int i = 0; i < list.size(); i++) {
            resV.add(list.get(i));
        }
        return resV;
    }

    /**
     * Linear search that stops at the first screen with a matching id. With no match, it returns
     * the last screen examined, not a new one. For example, ids [3,5,7] searched for 9 return the
     * screen with id 7. An empty list returns a new Screen().
     */
    public static Screen getScreen(ArrayList<Screen> screens, int screenId) {
        Screen sc = new Screen();
        boolean fin = false;
        for (int i = 0; i < screens.size() & !fin; i++) {
            sc = screens.get(i);
            if (sc.getScreenId() == screenId) {
                fin = true;
            }
        }
        return sc;
    }

    /**
     * Same search as getScreen: first match wins, no match returns the last message, and an empty
     * list returns new Message().
     */
    public static Message getMessage(ArrayList<Message> messages, int messageId) {
        Message msg = new Message();
        boolean fin = false;
        for (int i = 0; i < messages.size() & !fin; i++) {
            msg = messages.get(i);
            if (msg.getMessageId() == messageId) {
                fin = true;
            }
        }
        return msg;
    }

    /**
     * Maps density to a bucket, then to a pixel size: below 1.0 gives 38, exactly 1.0 gives 50,
     * 1.0–1.5 gives 67, 1.5–2.0 gives 75, 2.0–3.0 gives 100, and 3.0 and up gives 150. NaN fails
     * every comparison and keeps bucket 1, so it gives 50.
     */
    public static int getBrandSize(float density) {

        int brandSize = 0;

        int typeScreen = 1;


        if (density < 1.0f) {
            typeScreen = 0;
        } else if (density == 1.0f) {
            typeScreen = 1;
        } else if (density > 1.0f && density < 1.5) {
            typeScreen = 2;
        } else if (density >= 1.5 && density < 2.0f) {
            typeScreen = 3;
        } else if (density >= 2.0f && density < 3.0f) {
            typeScreen = 4;
        } else if (density >= 3.0f) {
            typeScreen = 5;
        }


        switch (typeScreen) {
            case 0:
                logger.log(Level.INFO, "DownloadResource", "setDimensions", "ldpi");
                brandSize = 38;

                break;
            case 1:
                logger.log(Level.INFO, "DownloadResource", "setDimensions", "mdpi");
                brandSize = 50;
                break;
            case 2:
                logger.log(Level.INFO, "DownloadResource", "setDimensions", "tvdpi");
                brandSize = 67;
                break;
            case 3:
                logger.log(Level.INFO, "DownloadResource", "setDimensions", "hdpi");
                brandSize = 75;
                break;
            case 4:
                logger.log(Level.INFO, "DownloadResource", "setDimensions", "xhdpi");
                brandSize = 100;
                break;
            case 5:
                logger.log(Level.INFO, "DownloadResource", "setDimensions", "xxhdpi");
                brandSize = 150;
                break;
            default:

                logger.log(Level.INFO, "DownloadResource", "setDimensions", "default: mdpi !!");

                brandSize = 50;
        }

        return brandSize;

    }

    /**
     * Corner radius in pixels from screen width. Widths up to 240 give 8, widths 241–479 give 10
     * (241–319 through the else branch), and widths from 480 give 15.
     */
    private static int getRadiusCornerImg(int widthScreen) {
        int widthRadius = 0;

        if (widthScreen < 480 && widthScreen >= 320) {
            widthRadius = 10;
        } else if (widthScreen <= 240) {
            widthRadius = 8;
        } else if (widthScreen >= 480) {
            widthRadius = 15;
        } else {
            widthRadius = 10;
        }
        return widthRadius;
    }

    /**
     * Every branch gives 16 except widths of 480 and more, which give 17. For example, width 320
     * fails all tests and keeps the default 16.
     */
    public static float getTextSizeMsg(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();

        float sizeText = 16;

        if (width < 480 && width > 320) {
            sizeText = 16;
        } else if (width <= 240) {
            sizeText = 16;
        } else if (width >= 480) {
            sizeText = 17;
        }
        return sizeText;
    }


    /**
     * Input stream whose skip keeps going until n bytes are skipped or EOF is reached, instead of
     * returning after one short skip.
     */
    static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                // The wrapped skip can return 0 before EOF, so a single byte is read to tell a
                // stall from the end of the stream.
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int byteI = read();
                    // A negative read means EOF, so the method returns fewer bytes than n.
                    if (byteI < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
