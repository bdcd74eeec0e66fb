package com.jalvirex.mobile.video.requests;

/**
 * 人脸识别请求的日志标签
 */
public class FaceRecRequest
{
}
