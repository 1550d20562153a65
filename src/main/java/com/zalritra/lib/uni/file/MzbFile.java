/*
 * Exposes file operations to the JavaScript side as UniJSMethods. Most return their result
 * directly, while downFile, requestPermission and writeFileAsync answer through a UniJSCallback.
 * Every result is built by UniJSCallbackDataUtils.packCallbackData from an ok flag, a message and
 * an optional data object, and missing required parameters come back as ok=false results.
 * Downloads go to the app's external "down" folder, and listing searches the external files
 * directory unless a path is given; reading, writing, deleting and zipping act on whatever paths
 * the caller passes. requestPermission shares the static PermissionUtils.callback with
 * onActivityResult, which continues the request when a matching activity result arrives.
 */
package com.zalritra.lib.uni.file;

import android.content.Intent;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalritra.lib.uni.CommonCallback;
import com.zalritra.lib.uni.utils.LogUtils;
import com.zalritra.lib.uni.utils.Md5Utils;
import com.zalritra.lib.uni.utils.PermissionUtils;
import com.zalritra.lib.uni.utils.UniJSCallbackDataUtils;
import com.zalritra.lib.uni.utils.ZipUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Mzb-Uni 之存储-文件相关
 */
public class MzbFile extends UniModule {

    @UniJSMethod(uiThread = false)
    public JSONObject checkPermission(JSONObject params){
        // Only reports the current permission state and requests nothing; the ok flag carries the
        // check, and the message is always "success".
        LogUtils.info("MzbFile checkPermission==>");
        boolean check = PermissionUtils.checkFilePermission(mUniSDKInstance.getContext());
        JSONObject resp = UniJSCallbackDataUtils.packCallbackData(check,"success",null);
        LogUtils.info("checkPermission========resp>"+resp.toJSONString());
        return resp;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject deleteFile(JSONObject params){
        LogUtils.info("deleteFile==>"+params.toJSONString());
        String path = params.getString("path");
        if(path == null)return UniJSCallbackDataUtils.packCallbackData(false,"path can not be null",null);
        File check = new File(path);
        // A path that is already gone counts as success, so repeating the call still reports
        // ok=true.
        if(!check.exists())return UniJSCallbackDataUtils.packCallbackData(true,"file no exist",null);
        try{
            // Directories are removed recursively. The first entry that cannot be deleted throws
            // and is reported as ok=false, and part of the tree may already be removed.
            deleteFile(check);
            return UniJSCallbackDataUtils.packCallbackData(true,"file delete success",null);
        }catch (Exception e){
            e.printStackTrace();
            return UniJSCallbackDataUtils.packCallbackData(false,"fail:"+e.getMessage(),null);
        }
    }

    /**
     * 下载文件
     * @param params url, fileName
     * @param call 回调
     */
    @UniJSMethod(uiThread = false)
    public void downFile(JSONObject params,UniJSCallback call){
        // Runs synchronously on the calling thread and answers only through the callback, which
        // each exit path invokes once before returning.
        LogUtils.info("downFile==>"+params.toJSONString());
        String url = params.getString("url");
        String fileName = params.getString("fileName");
        if(url == null){
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"url can not be null",null));
            return ;
        }
        if(fileName == null){
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"fileName can not be null",null));
            return ;
        }
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url1 = new URL(url);
            urlConnection = (HttpURLConnection) url1.openConnection();
            // The response stream is opened before the target is touched. An unreachable url, or
            // an HTTP error status (for which getInputStream throws), therefore fails without
            // removing an earlier download.
            inputStream = urlConnection.getInputStream();
            File filesDir = mUniSDKInstance.getContext().getExternalFilesDir("down");
            File checkFile = new File(filesDir,fileName);
            // The file lives under the app's external "down" folder. An existing file of the same
            // name is deleted and recreated empty, and if either step fails the call ends with
            // ok=false.
            if(checkFile.exists()){
                boolean delete = checkFile.delete();
                if(!delete){
                    call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"file exist, but delete fail",null));
                    return ;
                }
            }
            boolean newFile = checkFile.createNewFile();
            if(!newFile){
                call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"create file fail",null));
                return ;
            }
            outputStream = new FileOutputStream(checkFile);
            byte[] bytes = new byte[4096];
            int len ;
            while ((len = inputStream.read(bytes)) != -1){
                outputStream.write(bytes,0,len);
            }
            outputStream.flush();
            JSONObject result = new JSONObject();
            result.put("path",checkFile.getAbsolutePath());
            // The MD5 is computed from the saved file after the copy, so it describes the bytes on
            // disk; the data object is {path, md5}.
            result.put("md5",Md5Utils.getFileMD5(checkFile));
            call.invoke(UniJSCallbackDataUtils.packCallbackData(true,"success",result));
            return ;
        }catch (Exception e){
            // Every failure gives the same generic message, and the detail reaches only the stack
            // trace.
            e.printStackTrace();
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"down file exception",null));
            return ;
        }finally {
            // Runs on each exit, early returns included: the output is closed, then the input,
            // then the connection is released.
            if(outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getRootPath(JSONObject params){
        LogUtils.info("getRootPath==>"+params.toJSONString());
        File file1 = mUniSDKInstance.getContext().getExternalFilesDir(null);
        // The path is returned only when the app-specific external files directory exists on disk.
        if(!file1.exists())return UniJSCallbackDataUtils.packCallbackData(false,"fail",null);
        JSONObject result = new JSONObject();
        result.put("path",file1.getAbsolutePath());
        return UniJSCallbackDataUtils.packCallbackData(true,"success",result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject listFile(JSONObject params){
        LogUtils.info("listFile==>"+params.toJSONString());
        // There are two modes. With filePath, the list has one entry describing that path, file or
        // directory, and the size and type filters are ignored. Without it, fileType is required
        // and the whole external files tree is searched.
        String filePath = params.getString("filePath");
        Integer minSize = params.getInteger("minSize");
        Integer maxSize = params.getInteger("maxSize");
        String fileType = params.getString("fileType");
        List<FileBean> beans = new ArrayList<>();
        if(filePath != null){
            File check = new File(filePath);
            if(!check.exists())return UniJSCallbackDataUtils.packCallbackData(false,"file no exist",null);
            beans.add(new FileBean(check.getName(),check.getAbsolutePath(),check.length(),check.lastModified()));
        }else{
            if(fileType == null)return UniJSCallbackDataUtils.packCallbackData(false,"fileType can not be null",null);
            File file1 = mUniSDKInstance.getContext().getExternalFilesDir(null);
            List<FileBean> temp = new ArrayList<>();
            // For example, fileType "bin" with minSize 100 returns every ".bin" file of at least
            // 100 bytes at any depth.
            getListFiles(temp,maxSize,minSize,fileType,file1);
            beans.addAll(temp);
        }
        JSONObject result = new JSONObject();
        result.put("list", beans);
        LogUtils.info("list==>"+JSON.toJSONString(beans));
        return UniJSCallbackDataUtils.packCallbackData(true,"success",result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission request code re-runs the file-permission request with the stored callback
        // once the activity started for that code returns. After requestPermission has answered,
        // the callback is null again, so later results for that code do nothing.
        if(requestCode == PermissionUtils.REQUEST_PERMISSION){
            if(PermissionUtils.callback != null){
                PermissionUtils.requestPermission(mUniSDKInstance.getContext(),PermissionUtils.filePermissions,PermissionUtils.callback);
            }
        }else if(requestCode == PermissionUtils.REQUEST_SYS_FILE){
            // The system-file result is checked from the context alone; resultCode and data are
            // not passed on.
            PermissionUtils.checkSysFileResult(mUniSDKInstance.getContext());
        }
    }

    /**
     * 读取文件
     * @param params path
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readFile(JSONObject params){
        // Loads the whole file into an array sized by file.length(), then returns it
        // base64-encoded with NO_WRAP, so without line breaks, plus an MD5 taken in a second pass
        // over the file; "abc" becomes "YWJj".
        LogUtils.info("readFile==>"+params.toJSONString());
        String path = params.getString("path");
        if(path == null) return UniJSCallbackDataUtils.packCallbackData(false,"path can not be null",null);
        File file = new File(path);
        // A directory also passes this check, but it fails to open below and is reported as "file
        // parse exception".
        if(!file.exists()) return UniJSCallbackDataUtils.packCallbackData(false,"file no exist",null);
        byte[] res = new byte[(int) file.length()];
        FileInputStream inputStream = null;
        try{
            inputStream  = new FileInputStream(file);
            // one read may return less than the whole file
            new DataInputStream(inputStream).readFully(res);
            String base64Content = Base64.encodeToString(res, Base64.NO_WRAP);
            String md5 = Md5Utils.getFileMD5(file);
            JSONObject json = new JSONObject();
            json.put("base64Content",base64Content);
            json.put("md5",md5);
            LogUtils.info("readFile resp==>"+json.toJSONString());
            return UniJSCallbackDataUtils.packCallbackData(true,"success",json);
        }catch (Exception e){
            // Read, encoding and MD5 failures share one message, and the exception detail is
            // dropped.
            return UniJSCallbackDataUtils.packCallbackData(false,"file parse exception",null);
        }finally {
            if(inputStream != null){
                try {
                    // Close errors are ignored, since by then the content has already been read or
                    // the call has already failed.
                    inputStream.close();
                }catch (Exception e){}
            }
        }
    }

    /**
     * 申请手机存储权限
     */
    @UniJSMethod
    public void requestPermission(JSONObject params,final UniJSCallback callback) {
        LogUtils.info("requestPermission==>"+params.toJSONString());
        try{
            // The inner callback clears the shared PermissionUtils.callback before answering,
            // which stops onActivityResult from re-issuing the request once an outcome is known.
            PermissionUtils.checkFileGranted(mUniSDKInstance.getContext(), new CommonCallback() {
                @Override
                public void back(boolean ok,String msg) {
                    PermissionUtils.callback = null;
                    if(ok){
                        callback.invoke(UniJSCallbackDataUtils.packCallbackData(true,"success",null));
                    }else{
                        callback.invoke(UniJSCallbackDataUtils.packCallbackData(false,"request permission fail",null));
                    }
                }
            });
        }catch (Exception e){
            // Only exceptions thrown while starting the check land here; an outcome delivered
            // later goes through back instead.
            e.printStackTrace();
            callback.invoke(UniJSCallbackDataUtils.packCallbackData(false,"exception",null));
        }
        return ;
    }

    /**
     * 写入文件内容
     * @param params {"path":!String,"content":!String,"append":!boolean}
     * @param call 回调
     */
    @UniJSMethod
    public void writeFileAsync(JSONObject params,UniJSCallback call){
        // Validates and writes on the calling thread like writeFileSync, but delivers the outcome
        // through the callback, which each exit path invokes once.
        LogUtils.info("writeFileAsync==>"+params.toJSONString());
        String path = params.getString("path");
        String content = params.getString("content");
        Boolean append = params.getBoolean("append");
        if(path == null){
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"path can not be null",null));
            return ;
        }
        if(content == null){
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"content can not be null",null));
            return ;
        }
        // With append true the content is added to the end, and with false the file is truncated
        // first: with "ab" on disk and content "c", the file then holds "abc" or "c".
        if(append == null){
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"append can not be null",null));
            return ;
        }

        File file = new File(path);
        // Missing parent folders are created; if that fails, createNewFile below throws and the
        // error is reported.
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if(!file.exists()){
            try{
                file.createNewFile();
            }catch (Exception e){
                call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"create file exception:"+e.getMessage(),null));
                return ;
            }
        }
        // Existence is checked again because createNewFile can return false without throwing.
        if(!file.exists()){
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"create file fail",null));
            return ;
        }
        OutputStreamWriter out = null;
        try {
            // Content is encoded as UTF-8 whatever the platform default charset is.
            out = new OutputStreamWriter(new FileOutputStream(file,append), "UTF-8");
            out.write(content);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            call.invoke(UniJSCallbackDataUtils.packCallbackData(false,"write file exception\uff1a"+e.getMessage(),null));
            return ;
        }finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Reached only when write and flush succeeded; an error while closing is logged and does
        // not change the result.
        call.invoke(UniJSCallbackDataUtils.packCallbackData(true,"success",null));
        return ;
    }

    /**
     * 写入文件内容
     * @param params {"path":!String,"content":!String,"append":!boolean}
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeFileSync(JSONObject params){
        // Same checks and write steps as writeFileAsync, but each outcome is returned instead of
        // passed to a callback, so the caller gets it on this thread.
        LogUtils.info("writeFileSync==>"+params.toJSONString());
        String path = params.getString("path");
        String content = params.getString("content");
        Boolean append = params.getBoolean("append");
        if(path == null){
            return UniJSCallbackDataUtils.packCallbackData(false,"path can not be null",null);
        }
        if(content == null){
            return UniJSCallbackDataUtils.packCallbackData(false,"content can not be null",null);
        }
        if(append == null){
            return UniJSCallbackDataUtils.packCallbackData(false,"append can not be null",null);
        }

        File file = new File(path);
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if(!file.exists()){
            try{
                file.createNewFile();
            }catch (Exception e){
                return UniJSCallbackDataUtils.packCallbackData(false,"create file exception:"+e.getMessage(),null);
            }
        }
        if(!file.exists()){
            return UniJSCallbackDataUtils.packCallbackData(false,"create file fail",null);
        }
        OutputStreamWriter out = null;
        try {
            // As in the async variant, append false replaces the previous content, and the text is
            // written as UTF-8.
            out = new OutputStreamWriter(new FileOutputStream(file,append), "UTF-8");
            out.write(content);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return UniJSCallbackDataUtils.packCallbackData(false,"write file exception\uff1a"+e.getMessage(),null);
        }finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return UniJSCallbackDataUtils.packCallbackData(true,"success",null);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject zipFile(JSONObject params){
        LogUtils.info("zipFile==>"+params.toJSONString());
        String srcPath = params.getString("srcPath");
        String desPath = params.getString("desPath");
        // getBooleanValue reads a missing cover as false, so an existing destination is refused
        // unless the caller sets cover to true.
        boolean cover = params.getBooleanValue("cover");
        if(srcPath == null){
            return UniJSCallbackDataUtils.packCallbackData(false,"srcPath can not be null",null);
        }
        if(desPath == null){
            return UniJSCallbackDataUtils.packCallbackData(false,"desPath can not be null",null);
        }
        if(!new File(srcPath).exists()){
            return UniJSCallbackDataUtils.packCallbackData(false,"src file no exist",null);
        }

        try{
            if(new File(desPath).exists()){
                if(!cover) return UniJSCallbackDataUtils.packCallbackData(false,"des path has exist",null);
                // A single File.delete removes only a file or an empty folder; when it fails, the
                // thrown error is reported as a zip exception.
                if(!new File(desPath).delete()) throw new RuntimeException("file delete fail");
            }
            if(!new File(desPath).getParentFile().exists()){
                new File(desPath).getParentFile().mkdirs();
            }
            // Success is judged by whether the destination exists after ZipFolder runs.
            ZipUtils.ZipFolder(srcPath,desPath);
            if(new File(desPath).exists()){
                return UniJSCallbackDataUtils.packCallbackData(true,"zip success",null);
            }else{
                return UniJSCallbackDataUtils.packCallbackData(false,"zip fail",null);
            }
        }catch (Exception e){
            e.printStackTrace();
            return UniJSCallbackDataUtils.packCallbackData(false,"zip exception:"+e.getMessage(),null);
        }
    }

    /**
     * Works depth-first: a folder's children go first because File.delete refuses a non-empty
     * folder. The first failure throws, and any earlier deletions stay done.
     */
    private static void deleteFile(File file){
        if(file.isFile()){
            if(!file.delete())throw new RuntimeException("file del fail:"+file.getAbsolutePath());
            return ;
        }
        File[] files = file.listFiles();
        for(File f : files){
            deleteFile(f);
        }
        if(!file.delete()){
            throw new RuntimeException("dir del fail:"+file.getAbsolutePath());
        }
    }

    /**
     * Walks every subfolder with no depth limit and adds matching files to res. Each size bound is
     * inclusive and is skipped when null.
     */
    private void getListFiles(List<FileBean> res,Integer maxSize,Integer minSize,String fileType,File file){
        if(!file.exists())return ;
        File[] files = file.listFiles();
        // An unreadable folder, for which listFiles gives null, contributes nothing instead of
        // failing the listing.
        if(files == null)return ;
        for(File child : files){
            if(child.isFile()){
                if(minSize != null && child.length() < minSize) continue;
                if(maxSize != null && child.length() > maxSize) continue;
                // The match is case-insensitive and needs the dot: fileType "bin" accepts "A.BIN"
                // but not "abin".
                if(!child.getName().toLowerCase().endsWith("."+fileType.toLowerCase())) continue;
                res.add(new FileBean(child.getName(),child.getAbsolutePath(),child.length(),child.lastModified()));
            }else {
                getListFiles(res,maxSize,minSize,fileType,child);
            }
        }
    }
}
