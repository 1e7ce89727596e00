package com.calnelix.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Reader {

	/**
	 * The raw resource's text, each line ended by a newline; null when it can't be read.
	 */
	public static String readTextFileFromRawResource(Context context, int resourceId) {
		StringBuilder body = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(resourceId)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return body.toString();
	}
}
