package com.jalvirex.mobile.video.activities;

import android.os.Bundle;

/**
 * 离线视频见证: 排队查询结果的回调
 */
public class OfflineVideoActivity
{
    public interface QueueCallBack
    {
        /** bundle: info, upload_flag, queue_index */
        void handleResult(Bundle bundle);

        void exception(String message);
    }
}
