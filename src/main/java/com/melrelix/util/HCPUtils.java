package com.melrelix.util;

import java.security.MessageDigest;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Helpers for the archive gateway's HTTP protocol: the "HCP user:password" authorization
 * values and a pooled HTTP client.
 */
public class HCPUtils
{
	/** Base64 of the text's bytes, e.g. the user name of the Authorization header. */
	public static String toBase64Encoding(String value)
	{
		// getBytes uses the platform default charset, so text outside ASCII may encode differently
		// between machines.
		return Base64.getEncoder().encodeToString(value.getBytes());
	}

	/** Lowercase hex MD5 of the text's bytes, e.g. the password of the Authorization header. */
	public static String toMD5Digest(String value) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] byteData = md.digest(value.getBytes());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++)
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		return sb.toString();
	}

	/** A client over a connection pool of maxHost connections a host and maxTotal in all; timeout in ms. */
	public static HttpClient initHttpClient(int maxHost, int maxTotal, int timeout)
	{
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		// A value of zero or less leaves the connection manager's own limit in place.
		if (maxTotal > 0)
			cm.setMaxTotal(maxTotal);
		if (maxHost > 0)
			cm.setDefaultMaxPerRoute(maxHost);
		// The one timeout covers connecting, reading and waiting for a pooled connection; zero
		// means no limit.
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
			.setConnectionRequestTimeout(timeout).build();
		return HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(rc).build();
	}

	/** Prints the response's status line and headers; the body is left for the caller. */
	public static void dumpHttpResponse(HttpResponse response)
	{
		if (response == null)
			return;
		System.out.println(response.getStatusLine());
		Header[] headers = response.getAllHeaders();
		for (int i = 0; i < headers.length; i++)
			System.out.println(headers[i].getName() + ": " + headers[i].getValue());
	}
}
