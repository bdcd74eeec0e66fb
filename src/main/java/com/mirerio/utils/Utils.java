/*
 * Keeps one shared TextToSpeech behind a lazily created singleton; initTTS has to run before speak
 * has any effect.
 */
package com.mirerio.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 工具类: 语音播报
 */
public class Utils {
	private static Utils instance;
	private TextToSpeech tts;

	public static Utils getInstance() {
		if (instance == null) {
			instance = new Utils();
		}
		return instance;
	}

	/**
	 * 开启tts
	 */
	public void initTTS(Context context) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// The language is set only after the engine reports successful initialisation.
					tts.setLanguage(Locale.CHINESE);
				}
			}
		});
	}

	/**
	 * 播报指令, tts未开启时不播报
	 */
	public void speak(String text) {
		if (tts != null) {
			// QUEUE_FLUSH drops anything still being spoken, and the text itself serves as the
			// utterance id.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
		}
	}
}
