/*
 * Formats numbers as size strings through FileUtils.formatSize for places that require a
 * NumberFormat; zero or negative input prints "0".
 */
package com.bririrex.app.ui.widget;

import com.bririrex.app.sdk.utils.FileUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * 类描述：大小格式转化器
 */
public class SizeNumberFormat extends NumberFormat{

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) 
	{
		if(number <= 0)
		{
			return new StringBuffer("0");
		}
		// The double is cast to long, which drops the fraction: 1536.9 is formatted as 1536.
		return new StringBuffer(FileUtils.formatSize((long) number));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) 
	{
		if(number <= 0)
		{
			return new StringBuffer("0");
		}
		return new StringBuffer(FileUtils.formatSize(number));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return null;
	}

}
