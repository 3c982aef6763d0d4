/*
 * Builds the image URL to load by appending a fixed resize suffix that carries the requested width
 * and height to the given path.
 */
package com.bralavia.nianlun.utils;

/**
 * Description:图片链接处理工具类
 */

public class ImageUtil {
    public static String handleImageUrl(String path, int width, int height){
        String localPath = null;
        if(path != null){
            StringBuffer imagUrl = new StringBuffer(path);
            if(width != 0 && height != 0){
                if(path.endsWith("jpg")){
                    localPath = imagUrl.append("@1e_"+width+"w_"+height+"h_1c_0i_1o_60Q_1x.jpg").toString();
                } else if(path.endsWith("jpeg")){
                    localPath = imagUrl.append("@1e_"+width+"w_"+height+"h_1c_0i_1o_60Q_1x.jpeg").toString();
                } else {
                    localPath = imagUrl.append("@1e_"+width+"w_"+height+"h_1c_0i_1o_60Q_1x.png").toString();
                }
            } else {
                localPath =  imagUrl.toString();
            }
        }
        return localPath;
    }
}
