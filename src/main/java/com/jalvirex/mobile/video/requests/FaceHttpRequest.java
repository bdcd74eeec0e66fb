/*
 * Sends video-witness requests over HTTP and reports every outcome through one ResponseCallBack.
 * post() sends a form through com.mirerio.http.HttpRequest, and uploadTo() builds a multipart POST
 * and runs it on that class's HttpClient. Both end in deliver(), which passes the body to
 * handler() or calls exception(5, ...) when there is no body.
 */
package com.jalvirex.mobile.video.requests;

import com.jalvirex.adf.core.Parameter;
import com.jalvirex.adf.invocation.http.ResponseCallBack;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * 视频见证请求的http发送: 表单post和文件上传. 返回200时把应答字节交给handler, 其余情况调用exception(5, ...).
 */
public class FaceHttpRequest
{
    /**
     * 表单post; 网络异常由com.mirerio.http.HttpRequest转成errorNo为-110/-111/-119的应答
     */
    public void post(String url, Parameter parameter, ResponseCallBack callBack)
    {
        deliver(new com.mirerio.http.HttpRequest().post(url, (Map) parameter.getParameters()), callBack);
    }

    /**
     * multipart上传: File值作为文件, 其余值作为文本字段
     */
    public void uploadTo(String url, Parameter parameter, ResponseCallBack callBack)
    {
        HttpPost httpPost = new HttpPost(url);
        try
        {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            for (Map.Entry<String, Object> e : parameter.getParameters().entrySet())
            {
                // Each entry chooses its part type by value: a File becomes a file part, and
                // anything else is sent as UTF-8 text via String.valueOf, so a null value is sent
                // as the text null.
                if (e.getValue() instanceof File)
                {
                    entity.addPart(e.getKey(), new FileBody((File) e.getValue()));
                }
                else
                {
                    entity.addPart(e.getKey(), new StringBody(String.valueOf(e.getValue()), Charset.forName("UTF-8")));
                }
            }
            httpPost.setEntity(entity);
            HttpResponse response = new com.mirerio.http.HttpRequest().getHttpClient().execute(httpPost);
            // The body is read before the status is checked, so the entity is consumed even for a
            // non-200 reply; such a reply then gets the same treatment as a missing body.
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            deliver(response.getStatusLine().getStatusCode() == 200 ? body : null, callBack);
        }
        catch (Exception e)
        {
            // A failure in building, sending or reading aborts the request and reports code 5,
            // with the exception as the only argument.
            httpPost.abort();
            callBack.exception(5, new Object[] {e});
        }
    }

    private void deliver(byte[] body, ResponseCallBack callBack)
    {
        // A null body means either that the form post returned nothing or that the upload status
        // was not 200; both cases give exception(5, null).
        if (body != null)
        {
            callBack.handler(body);
        }
        else
        {
            callBack.exception(5, null);
        }
    }
}
