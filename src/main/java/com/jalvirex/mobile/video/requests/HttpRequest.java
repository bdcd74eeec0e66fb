/*
 * Offers the inherited multipart upload under the name uploadFile, with the same parameters and
 * the same callback behaviour.
 */
package com.jalvirex.mobile.video.requests;

import com.jalvirex.adf.core.Parameter;
import com.jalvirex.adf.invocation.http.ResponseCallBack;

/**
 * SLB文件上传, 与FaceHttpRequest.uploadTo相同
 */
public class HttpRequest extends FaceHttpRequest
{
    public void uploadFile(String url, Parameter parameter, ResponseCallBack callBack)
    {
        uploadTo(url, parameter, callBack);
    }
}
