package app.net.http;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.android.launcher3.StringFog;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorFindHandler implements RequestHandler {

    public static final String MODE_COLOR_FIND = StringFog.decrypt("");
    public static final String MODE_NOT_COLOR_FIND = StringFog.decrypt("");
    public static final String MODE_MULTI_COLOR_FIND = StringFog.decrypt("");
    public static final String MODE_COLOR_FIND_ALT = StringFog.decrypt("");
    public static final String MODE_MULTI_COLOR_FIND_ALT = StringFog.decrypt("");
    public static final String MODE_CMP_COLOR = StringFog.decrypt("");
    public static final String MODE_CMP_COLOR_ALT = StringFog.decrypt("");
    public static final String MODE_CMP_MULTI_COLOR = StringFog.decrypt("");
    public static final String MODE_CMP_MULTI_COLOR_ALT = StringFog.decrypt("");
    private Context context;

    private synchronized String runColorTask(ImageRequest imageRequest, JSONObject rowParams) {
        System.out.println(StringFog.decrypt("")  + rowParams);
        StringFog.decrypt("");
        File file = imageRequest.getFile();
        if(file != null && file.length() > 0) {


            String mode = rowParams.optString(StringFog.decrypt(""));
            if(mode == null) return StringFog.decrypt("");

            String firstColor;
            String sequenceColors;
            int x1;
            int y1;
            int x2;
            int y2;
            float sim;
            int direction;
            int findCount;

            int colorType;
            boolean withInput;
            int screenOrFile;

            firstColor=rowParams.optString(StringFog.decrypt(""));
            sequenceColors = rowParams.optString(StringFog.decrypt(""));
            x1=rowParams.optInt(StringFog.decrypt(""));
            y1=rowParams.optInt(StringFog.decrypt(""));
            x2=rowParams.optInt(StringFog.decrypt(""));
            y2=rowParams.optInt(StringFog.decrypt(""));

            ColorConfig.threshold=rowParams.optInt(StringFog.decrypt(""));
            sim=(float) rowParams.optDouble(StringFog.decrypt(""),1);
            findCount=rowParams.optInt(StringFog.decrypt(""),100);
            direction=rowParams.optInt(StringFog.decrypt(""));
            colorType= rowParams.optInt(StringFog.decrypt(""),1);
            withInput=rowParams.optBoolean(StringFog.decrypt(""),true);
            screenOrFile=rowParams.optInt(StringFog.decrypt(""),0);

            ImageMatcher imageMatcher = new OpenCvImageMatcher();

            imageMatcher.useOpencvMat(screenOrFile);
            imageMatcher.setMatLog(1);


            //存储实际查找的图像到本地
            if (AppConfig.getSettings().isSaveToStorage()) {
                AppConfig.getSettings().enableSaveToStorage();
                final File newFolder = new File(
                        Environment.getExternalStorageDirectory(), StringFog.decrypt(""));
                if (!newFolder.exists()) {
                    newFolder.mkdirs();
                }
                final File dest = new File(newFolder, StringFog.decrypt(""));
                FileUtils.copyFile(file,dest);
                file = dest;
            }


            String imageInputOrScreen=null;
            if(1==colorType){
                imageInputOrScreen=imageMatcher.readImage(file.getAbsolutePath());
            }
            else if(2==colorType){


                imageMatcher.requestScreenCapture(10000,0);

                int num = 0;//尝试多次获取
                int maxNum = 3;
                String inputStr=null;
                for (num = 0;num<maxNum ;num++){
                    inputStr = imageMatcher.captureFullScreen();
                    if(!TextUtils.isEmpty(inputStr)){
                        imageInputOrScreen = inputStr;
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }

                if(TextUtils.isEmpty(imageInputOrScreen)){
                    String msg= StringFog.decrypt("");
                    Logger.log(StringFog.decrypt(""),msg);
                    return msg;
                }

            }

            System.out.println(StringFog.decrypt("")  + imageInputOrScreen);
            long curTime = System.currentTimeMillis();

            try {
                if(MODE_COLOR_FIND.equalsIgnoreCase(mode)){
                    return imageMatcher.findColor(imageInputOrScreen,firstColor,sim,x1,y1,x2-x1,y2-y1,findCount,direction);

                }
                if(MODE_NOT_COLOR_FIND.equalsIgnoreCase(mode)){
                    return imageMatcher.findNotColor(imageInputOrScreen,firstColor,sim,x1,y1,x2-x1,y2-y1,findCount,direction,withInput);
                }
                if(MODE_MULTI_COLOR_FIND.equalsIgnoreCase(mode)){
                    return imageMatcher.findMultiColor(imageInputOrScreen,firstColor,sequenceColors,sim,x1,y1,x2-x1,y2-y1,findCount,direction);
                }

                if(MODE_COLOR_FIND_ALT.equalsIgnoreCase(mode)){
                    return imageMatcher.findColor(imageInputOrScreen,firstColor,sim,x1,y1,x2-x1,y2-y1,findCount,direction);
                }
                if(MODE_MULTI_COLOR_FIND_ALT.equalsIgnoreCase(mode)){
                    return imageMatcher.findMultiColor(imageInputOrScreen,firstColor,sequenceColors,sim,x1,y1,x2-x1,y2-y1,findCount,direction);
                }
                if(MODE_CMP_COLOR.equalsIgnoreCase(mode)){
                    int findResult = imageMatcher.cmpColor(imageInputOrScreen,
                            ColorFormatter.parse(firstColor.split(StringFog.decrypt(""))),
                            sim,x1,y1,x2-x1,y2-y1);
                    if(findResult>=0){
                        return StringFog.decrypt("");
                    }
                    return StringFog.decrypt("");
                }

                if(MODE_CMP_COLOR_ALT.equalsIgnoreCase(mode)){
                    int findResult =imageMatcher.cmpColor(imageInputOrScreen,
                            ColorFormatter.parse(firstColor.split(StringFog.decrypt(""))),
                            sim,x1,y1,x2-x1,y2-y1);
                    if(findResult>=0){
                        return StringFog.decrypt("");
                    }
                    return StringFog.decrypt("");
                }

                if(MODE_CMP_MULTI_COLOR.equalsIgnoreCase(mode)){
                    return StringFog.decrypt("") + imageMatcher.cmpMultiColor(imageInputOrScreen,String.format(StringFog.decrypt("")
                            ,sequenceColors),sim,x1,y1,x2-x1,y2-y1);
                }

                if(MODE_CMP_MULTI_COLOR_ALT.equalsIgnoreCase(mode)){
                    return StringFog.decrypt("") + imageMatcher.cmpMultiColor(imageInputOrScreen,String.format(StringFog.decrypt("")
                            ,sequenceColors),sim,x1,y1,x2-x1,y2-y1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                System.out.println(StringFog.decrypt("") +  mode + StringFog.decrypt("") + (System.currentTimeMillis() - curTime) + StringFog.decrypt(""));
                System.out.println(StringFog.decrypt("") + (System.currentTimeMillis() - curTime));
                imageMatcher.recycle(imageInputOrScreen);//回收
                if(imageRequest.getFile() != null){
                    imageRequest.getFile().delete();
                }
            }

        }
        return StringFog.decrypt("");
    }


    //获取数据，存入请求
    private static void deliverImageData(final ImageRequest request,
                                         final DataEmitter emitter, final ByteBufferList chunk)  {
        request.setData(chunk.getAllByteArray());//获取数据
        chunk.recycle();
    }

    //返回结果给客户端
    private void respondWithResult(final ImageRequest request, String data, final ResultCallback callback,
                                   final Exception e) {

        request.reset();

        if(request.isBase64()){
            JSONObject jsonObject=null;
            try {
                jsonObject= new JSONObject(new String(Base64.decode(data,Base64.DEFAULT)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if(jsonObject != null && jsonObject.length()>=1){
                String result = runColorTask(request,jsonObject);
                callback.onResult(ResponseUtils.wrap(result));
                callback.onFinish();
                return;
            }

        }
        callback.onResult(ResponseUtils.wrap(StringFog.decrypt("")));
        callback.onFinish();
    }

    //路由注册
    public static void registerHandler(ImageMatchRouter router,Context context) {
        ColorFindHandler colorFindHandler = new ColorFindHandler();
        colorFindHandler.setContext(context);
        router.addGetRoute(StringFog.decrypt(""),  colorFindHandler);
        router.addPostRoute(StringFog.decrypt(""),  colorFindHandler);
    }

    private void bindRequestEmitter(final RequestEmitter emitter, final ImageRequest imageRequest, final HttpRequest request, final String data, final ResultCallback callback,
                                    final RequestConfig requestConfig) {
        if (requestConfig.shouldEmit()) {

            emitter.setDataListener((DataEmitter emitter1, ByteBufferList chunk) -> deliverImageData(imageRequest, emitter1, chunk));
        }
        request.setErrorListener((Exception error) -> respondWithResult(imageRequest, data, callback, error));
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void handleRequest(final HttpRequest request, final ResultCallback callback) {


        String base64 = request.getParams().getString(StringFog.decrypt(""));
        System.out.println(StringFog.decrypt("")+base64);

        final ImageRequest imageRequest = new ImageRequest(context);
        imageRequest.setMode(StringFog.decrypt(""));
        imageRequest.prepare();


        final RequestEmitter server = request.getServer();
        server.onRequest(requestConfig -> this.bindRequestEmitter(server, imageRequest, request, base64, callback, requestConfig));
    }
}
