/*
 * Maps SLB upload result codes to toast text: code 0 names the uploaded file from fileName, code 1
 * shows the server's errorMessage, and every other code falls back to the base class.
 */
package com.jalvirex.mobile.video.actions;

import android.os.Bundle;

/**
 * 显示SLB上传的结果: 0 上传成功, 1 服务器拒绝, 其余同UploadVideoAction
 */
public class SLBAuthenAction extends UploadVideoAction
{
    @Override
    protected String message(int code, Bundle bundle)
    {
        switch (code)
        {
        case 0 :
            return "上传成功：" + bundle.getString("fileName");
        case 1 :
            return "上传失败：" + bundle.getString("errorMessage");
        default :
            return super.message(code, bundle);
        }
    }
}
