/*
 * Static helpers for camera images. They convert NV21 preview frames to bitmaps through an
 * in-memory JPEG, rotate NV21 buffers, mirror and rotate bitmaps, scale face or palm images, read
 * the EXIF rotation, save bitmaps as JPEG files, and map a face rectangle from image coordinates
 * onto a preview view. The methods share no state apart from the log tag. cropFaceBitmap builds on
 * bitmapByRect and dp2px, and dp2px needs AppUtils.getApplication() to return a live application.
 * adjustRect is an instance method, so callers need an ImageUtil object.
 */
package com.example.dragmagic.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.example.dragmagic.AppUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具类
 */
public class ImageUtil {
    /**
     * Used by the info log in onYuvToImage; the failure log there uses its own tag.
     */
    static String TAG="ImageUtil";

    /**
     * 保存图片到本地
     *
     * @param bm       图片
     * @param filePath 保存目录
     * @param name     文件名，为空时使用当前时间
     * @return 保存的路径，失败返回null
     */
    public static String saveImgBitmap(Bitmap bm, String filePath, String name) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        // A null or empty name falls back to the current time in milliseconds, so filePath
        // "/sdcard/pics" with name "a" gives "/sdcard/pics/I_a.jpg". The directory must already
        // exist; otherwise the FileOutputStream constructor throws, and the method returns null.
        String path = filePath + "/" + "I_" + (TextUtils.isEmpty(name) ? System.currentTimeMillis() : name) + ".jpg";
        try {
            fileOutputStream = new FileOutputStream(path);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            // The finally block closes both streams again, so they are still released when an
            // exception skips these lines.
            bufferedOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Null is the failure signal to the caller; the stack trace is the only other trace of
            // the error.
            path = null;
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * The data must be an NV21 frame of at least width*height*3/2 bytes. The whole frame is
     * encoded to an in-memory JPEG at quality 100 and decoded back into a Bitmap, and any
     * exception yields null.
     */
    public static Bitmap onYuvToImage(byte[] data, int width, int height) {
        try {
            Log.i(TAG, "---data == " + data + ",width==" + width + ", height = " + height);
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, os);// 第一个参数可以截取原始byte[]数据里的部分进行转换
            byte[] tmp = os.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
            os.close();
            return bmp;

        } catch (Exception e) {
            Log.i("TakePhoto", "---图片转换失败=====" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 按rect扩展区域后裁剪图片
     *
     * @param origin 要裁剪的图
     * @param width  当前裁剪的图的宽度
     * @param height 当前裁剪的图的高度
     * @param rect   裁剪的rect
     * @return 裁剪后的图
     */
    public static Bitmap bitmapByRect(Bitmap origin, int width, int height, Rect rect) {
        int rectWidth = rect.right - rect.left;
        int rectHeight = rect.bottom - rect.top;
        int startX = rect.left;
        int startY = rect.top;
        int endX = rect.right;
        int endY = rect.bottom;
        // The float-to-int casts truncate, so a 7-pixel-wide rect expands by 1 pixel per side.
        int expandX = (int) (rectWidth * .15f);//往左右扩展15%的区域
        int expandTop = (int) (rectHeight * .5f);//往上扩展50%的区域
        int expandBottom = (int) (rectHeight * .6f);//往下扩展60%的区域
        int left = startX - expandX;
        if (left <= 0) {
            left = 0;
        }
        int top = startY - expandTop;
        if (top <= 0) {
            top = 0;
        }
        int bottom = endY + expandBottom;
        int right = endX + expandX;
        if (right >= width) {
            right = width;
        }
        if (bottom >= height) {
            bottom = height;
        }
        int cropWidth = right - left;
        int cropHeight = bottom - top;
        return Bitmap.createBitmap(origin, left, top, cropWidth, cropHeight);
    }

    /**
     * 调整照片角度
     *
     * @param bitmap 原照片
     * @param facing 摄像头方向，0表示后置摄像头，1表示前置摄像头
     * @return 调整之后的照片
     */
    public static Bitmap adjustPhotoRotation(Bitmap bitmap, final int facing) {
        Matrix matrix = new Matrix();
        // For the front camera, preScale mirrors horizontally before the 90° clockwise postRotate,
        // so the flip happens in the unrotated frame. The output swaps width and height.
        float scaleWidth = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1;
        float scaleHeight = 1;
        matrix.preScale(scaleWidth, scaleHeight);
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 裁剪掌静脉bitmap
     *
     * @param bitmap   图片
     * @return 缩放后的图片
     */
    public static Bitmap cropPalmBitmap(Bitmap bitmap) {
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        // Both factors divide by the width, so the aspect ratio is kept and only the width is
        // fixed at 600. For example, 1200x1600 scales by 0.5 to 600x800.
        float scaleWidth = 600 / (float) bitmap1.getWidth();
        float scaleHeight = 600 / (float) bitmap1.getWidth();

        // 取得想要缩放的matrix参数
        Matrix matrix2 = new Matrix();
        matrix2.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix2, true);
    } /**
     * 裁剪人脸bitmap
     *
     * @param bitmap   图片
     * @param isOptimize 是否先缩放到700宽再按区域裁剪
     * @return 处理后的图片
     */
    public static Bitmap cropFaceBitmap(Bitmap bitmap, boolean isOptimize) {
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        if (isOptimize) {
            // This is uniform scaling to a width of 700, with both factors based on the width;
            // 1400x1800 becomes 700x900.
            float scaleWidth = 700 / (float) bitmap1.getWidth();
            float scaleHeight = 700 / (float) bitmap1.getWidth();

            // 取得想要缩放的matrix参数
            Matrix matrix2 = new Matrix();
            matrix2.postScale(scaleWidth, scaleHeight);
            Bitmap bmp = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix2, true);
            // For images taller than 600, the band starts at row 500 and ends 300 rows above the
            // bottom, before bitmapByRect expands it. A 700x900 image gives rect rows 500..600,
            // expanded to 450..660, with the sides clamped to 0..700, so the result is 700x210.
            int top = bmp.getHeight()>600? 500:0;
            int bottom =bmp.getHeight()>600? bmp.getHeight()-300:bmp.getHeight();
            return bitmapByRect(bmp,bmp.getWidth(),bmp.getHeight(),new Rect(0,top, bmp.getWidth(),bottom));
        }else {
            // The factors are independent per axis, so the output is always 300dp by 440dp
            // whatever the source aspect. At density 2 this is 600x880 pixels.
            float scaleWidth = dp2px(300) / (float) bitmap1.getWidth();
            float scaleHeight = dp2px(440) / (float) bitmap1.getHeight();

            // 取得想要缩放的matrix参数
            Matrix matrix2 = new Matrix();
            matrix2.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            return Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix2, true);

        }

    }
    /**
     * The result is truncated toward zero; at density 3.0, 300dp gives 900. It reads display
     * metrics from the application held by AppUtils.
     */
    public static int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                AppUtils.getApplication().getResources().getDisplayMetrics());
    }



    /**
     * 缩放到指定尺寸
     *
     * @param bitmap   图片
     * @param w 目标宽度
     * @param h 目标高度
     * @return 缩放后的图片
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int w, int h) {
        // Despite the name, nothing is cut off: each axis is scaled on its own so the output is
        // exactly w by h, and the aspect ratio changes when w/h differs from the source's.
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        float scaleWidth = (float) w / bitmap1.getWidth();
        float scaleHeight = (float) h / bitmap1.getHeight();

        // 取得想要缩放的matrix参数
        Matrix matrix2 = new Matrix();
        matrix2.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix2, true);

    }


    public static Bitmap getSmallBitmap(String path) {
        //先设置BitmapFactory.Options 的inJustDecodeBounds = true
        //去获取图片的基本属性，而不是真的去加载图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills only options.outWidth and outHeight and
        // returns no pixels.
        BitmapFactory.decodeFile(path, options);
        //然后以RGB_565解码图片
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        // No inSampleSize is set, so the image keeps its full dimensions. RGB_565 halves the
        // memory to 2 bytes per pixel instead of 4 for ARGB_8888. It returns null if the file
        // cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 获取图片EXIF信息中的旋转角度
     *
     * @param imagePath 图片路径
     * @return 旋转角度，读取失败时为0
     */
    public static int getImageDegrees(String imagePath) {
        int degree = 0;

        try {
            // Only the three pure rotation tags map to angles. Mirrored, transposed or missing
            // orientation, and any exception such as an unreadable file, leave the result at 0.
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return degree;
    }


    /**
     * 将nv21的源数据顺时针旋转90°
     *
     * @param data   nv21的源数据
     * @param width  nv21的宽
     * @param height nv21的高
     */
    public static byte[] rotateNV21Degree90(byte[] data, int width, int height) {
        // The output frame is height pixels wide and width pixels high, in the same NV21 layout.
        byte[] yuv = new byte[width * height * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // Each source column x, read from bottom to top, becomes output row x, which is a
        // clockwise turn. With width 4 and height 2, the first output row is data[4], data[0].
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                yuv[i] = data[y * width + x];
                i++;
            }
        }
        // Rotate the U and V color components
        i = width * height * 3 / 2 - 1;
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                yuv[i] = data[(width * height) + (y * width) + x];
                i--;
                yuv[i] = data[(width * height) + (y * width) + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    /**
     * 屏幕坐标转换 将人脸框按照 屏幕方向显示
     * @param facesRect 图像中摄像头识别到的人脸框
     * @param imgWidth 图片的宽度，也就是srcData的宽度
     * @param imgHeight 图片的高度，也就是srcData的高度
     * @param previewWidth 展示人脸框View的宽度
     * @param previewHeight 展示人脸框View的高度
     * @param imageAngle sensorOrientation,也就是图片的角度
     * @param cameraId 相机Id
     * @param frameMirror 是否帧镜像
     * @param ldmkMirror 是否关键点镜像
     * @param isOnlyDetected 为true时上下翻转人脸框
     */
    public  Rect adjustRect(Rect facesRect, int imgWidth, int imgHeight, int previewWidth, int previewHeight,
                            int imageAngle, int cameraId, boolean frameMirror, boolean ldmkMirror, boolean isOnlyDetected) {
        // A null face yields null, so callers must handle that before drawing.
        if (facesRect == null) {
            return null;
        }

        //复制一份，避免修改传入的对象
        Rect rect = new Rect(facesRect);
        float widthRatio = 1.0f;
        float heightRatio = 1.0f;

        //第1步，求得图片的xy的轴的缩放比例
        //角度为90°或270°时，需要交换预览的宽高进行比例计算
        if (imageAngle % 180 == 0) {
            widthRatio = (float) previewWidth / imgWidth;
            heightRatio = (float) previewHeight / imgHeight;
        } else {
            widthRatio = (float) previewHeight / imgWidth;
            heightRatio = (float) previewWidth / imgHeight;
        }

        //第2步，按照xy轴的缩放比例进行缩放
        rect.left *= widthRatio;
        rect.right *= widthRatio;
        rect.top *= heightRatio;
        rect.bottom *= heightRatio;

        //第3步，根据摄像头和图片角度，对人脸框进行旋转
        Rect showRect = new Rect();
        // Angles other than 0, 90, 180 and 270 leave showRect at all zeros.
        switch (imageAngle) {
            case 0:
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    showRect.left = previewWidth - rect.right;
                    showRect.right = previewWidth - rect.left;
                    showRect.top = rect.top;
                    showRect.bottom = rect.bottom;
                } else {
                    showRect.left = rect.left;
                    showRect.right = rect.right;
                    showRect.top = rect.top;
                    showRect.bottom = rect.bottom;
                }
                break;
            case 90:
                // For a back camera at 90°, the scaled rect (100,200,300,400) in a view 1080 wide
                // becomes left 680, right 880, top 100 and bottom 300.
                showRect.left = previewWidth - rect.bottom;
                showRect.right = previewWidth - rect.top;
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    showRect.top = previewHeight - rect.right;
                    showRect.bottom = previewHeight - rect.left;
                } else {
                    showRect.top = rect.left;
                    showRect.bottom = rect.right;
                }
                break;
            case 180:
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    showRect.left = rect.left;
                    showRect.right = rect.right;
                    showRect.top = previewHeight - rect.bottom;
                    showRect.bottom = previewHeight - rect.top;
                } else {
                    showRect.left = previewWidth - rect.right;
                    showRect.right = previewWidth - rect.left;
                    showRect.top = previewHeight - rect.bottom;
                    showRect.bottom = previewHeight - rect.top;
                }
                break;
            case 270:
                showRect.left = rect.top;
                showRect.right = rect.bottom;
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    showRect.top = rect.left;
                    showRect.bottom = rect.right;
                } else {
                    showRect.top = previewHeight - rect.right;
                    showRect.bottom = previewHeight - rect.left;
                }
                break;
            default:
                break;
        }

        //第4步，镜像的操作
        if (frameMirror ^ ldmkMirror) {
            int left = showRect.left;
            showRect.left = previewWidth - showRect.right;
            showRect.right = previewWidth - left;
        }
        //上下翻转
        if (isOnlyDetected) {
            int top = showRect.top;
            showRect.top = previewHeight - showRect.bottom;
            showRect.bottom = previewHeight - top;
        }
        return showRect;
    }

}
