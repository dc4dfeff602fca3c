/*
 * Thin static facade over a native library: each public method forwards its arguments unchanged to
 * a private native method and returns that method's result. The library is loaded once in the
 * static initializer, before any native method can be bound. The only logic in Java is in
 * invokeLogged, which writes the call's arguments to AppLogger before forwarding them.
 */
package com.raltetia.util;

import android.content.Context;

import com.raltetia.util.log.AppLogger;

import java.util.Arrays;

public class NativeUtil {

	static {
		// Runs on first use of the class. If loading throws, class initialization fails and every
		// later use of NativeUtil fails too, which is why callers such as AppLogger wrap calls in
		// catch Throwable.
		System.loadLibrary("nativeUtil");
	}

	public static void initNative(Context context, String obscure) {
		na(context, obscure);
	}

	private static native void na(Context context, String obscure);

	public static Object invokeLogged(Object obj, String name, String sign,Object ret,Object exception,Object[] parameters) {
		// Logs before the native call, so the record exists even if nb throws. Only whether obj is
		// null is logged, not obj itself, and deepToString also expands nested arrays and prints
		// "null" for a null array.
		AppLogger.logError("invoke:"+(obj!=null)+"|"+name+"|"+sign+"|"+ret+"|"+exception+"|"+Arrays.deepToString(parameters));
		return nb(obj, name, sign, ret, exception, parameters);
	}

	private static native Object nb(Object obj, String name,
			String sign, Object ret, Object exception,
			Object[] parameters);

	public static Object fetchObject(Context context, String filename,String classname, String methodname) {
		return nc(context, filename, classname, methodname);
	}

	private static native Object nc(Context context,
			String filename, String classname, String methodname);

	public static String fetchString(Context context, String filename,
			String pairname, String append) {
		return nd(context, filename, pairname, append);
	}

	private static native String nd(Context context,
			String filename, String pairname, String append);

	public static boolean isMatch(String text, String regex) {
		return ne(text, regex);
	}

	private static native boolean ne(String text, String regex);

	/**
	 * Parameters pass straight to nf, declared further down; any validation of replaceCount
	 * happens only on the native side.
	 */
	public static String transformString(String oldStr,int replaceCount,String transStr){
		return nf(oldStr, replaceCount,transStr);
	}

	public static String convertString(String string){
		return ng(string);
	}

	private static native String ng(String string);

	public static boolean checkPair(String pkgName,String activityName){
		return nh(pkgName,activityName);
	}
	private static native boolean nh(String pkgName,String activityName);

	private static native String nf(String oldStr,
													   int replaceCount, String transStr);

	public static String getNativeInfo(){
		return ni();
	}

	private static native String ni();

	public static String getNativeToken(){
		return nj();
	}

	private static native String nj();
}
