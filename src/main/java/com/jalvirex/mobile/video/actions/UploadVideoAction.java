/*
 * Turns an upload result code and its Bundle into a long toast: update() returns the callback that
 * shows it, and message() picks the text per code, which subclasses override for the codes they
 * handle differently.
 */
package com.jalvirex.mobile.video.actions;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.jalvirex.adf.core.CallBack;

/**
 * 显示视频上传的结果: 0 成功, 1 接口异常, 2 网络异常, 4 应答无法解析, 5 连接失败
 */
public class UploadVideoAction
{
    public CallBack.MessageCallBack update()
    {
        return new CallBack.MessageCallBack()
        {
            @Override
            public void handler(Context context, int code, Bundle bundle)
            {
                Toast.makeText(context, message(code, bundle), Toast.LENGTH_LONG).show();
            }
        };
    }

    protected String message(int code, Bundle bundle)
    {
        switch (code)
        {
        case 0 :
            return bundle.getString("info");
        case 1 :
            // bundle.get is used, so a missing key shows up as null inside the text.
            return "调用接口异常：错误代码（"+bundle.get("error_code")+"），异常信息（"+bundle.get("msg")+"）";
        case 2 :
            return "网络不给力，请重试！";
        case 5 :
            return "连接超时";
        // Codes 3 and 4, and any code not listed above, all get this same text.
        default :
            return "服务器异常";
        }
    }
}
