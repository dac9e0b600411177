/*
 * Static helpers that send HTTP POST requests through one shared DefaultHttpClient, built from
 * AsyncSender's connection manager and parameters. createPost builds a JSON request and
 * createFilePost builds a multipart file upload. postFile and doPost execute those requests, and
 * the postREST methods parse doPost's text as JSON and unwrap its "d" field. The helpers report
 * failure in different ways: postFile returns false, doPost returns null, and the postREST
 * variants throw.
 */
package brasavik.partyfinder;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import brasavik.partyfinder.http.AsyncSender;

public class HttpPoster {
	/**
	 * Shared by every call in this class. Connections come from a pooled manager, so each response
	 * body must be fully read or consumed before its connection can be reused.
	 */
	private final static DefaultHttpClient httpclient = new DefaultHttpClient(AsyncSender.connectionManager, AsyncSender.getParams());
	
	
   /**
    * Reads line by line and appends "\n" after each line, so the text ends with a newline and CRLF
    * line endings become LF. An IOException partway through returns what was read so far. The
    * stream is closed in finally.
    */
   private static String convertStreamToString(java.io.InputStream is) {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
   
   /**
    * The JSON text is encoded as UTF-8 and sent with JSON Accept and Content-type headers.
    */
   public static HttpPost createPost(String url, JSONObject c) throws UnsupportedEncodingException {
	   HttpPost request = new HttpPost(url);
       request.setHeader("Accept", "application/json");
	   request.setHeader("Content-type", "application/json; charset=utf-8");
		
	   request.setEntity(new StringEntity(c.toString(),"UTF-8"));

	   return request;
	}
   
   /**
    * The multipart body carries a fixed text part followed by the file under the name "userfile".
    */
   public static HttpPost createFilePost(String url, File file) {
	   HttpPost request = new HttpPost(url);
	   MultipartEntity mpEntity = new MultipartEntity(); //Use the "multi part entity" to attach multiple parts
	   ContentBody cbFile = new FileBody(file);

	   try {
		mpEntity.addPart("param0", new StringBody("value0"));
	   } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	   }
	   mpEntity.addPart("userfile", cbFile);

	   request.setEntity(mpEntity);
	   return request;
   }
   
  /**
   * Returns true only for HTTP 200. A protocol or I/O error is logged and gives false.
   */
  public static boolean postFile(String url, File f){
	  try {
		HttpResponse response = httpclient.execute(createFilePost(url,f));
		 int status = response.getStatusLine().getStatusCode();
		 
		HttpEntity resEntity = response.getEntity();
		// The response content is read to its end, which hands the connection back to the pool.
		resEntity.consumeContent();

		 // The status is checked only after the entity has been consumed, so the connection is
		 // released on both paths.
		 if (status != HttpStatus.SC_OK) return false;

		 return true;
	} catch (ClientProtocolException e) {
		Log.e("FileSend", e.toString());
		e.printStackTrace();
	} catch (IOException e) {
		Log.e("FileSend", e.toString());
		e.printStackTrace();
	} 
	return false;
  }
  
  /**
   * On 200 the body is returned as text. On any other status the entity is consumed and null is
   * returned. Any exception is logged and also gives null, so the declared exceptions do not reach
   * the caller from inside the try.
   */
  public static String doPost(String url, JSONObject c) throws ClientProtocolException, IOException {
		try
        {
			HttpPost request = createPost(url,c);
			
			HttpResponse response = httpclient.execute(request);
	        int status = response.getStatusLine().getStatusCode();

	        if (status == HttpStatus.SC_OK) {
		       InputStream is = response.getEntity().getContent();
		       return convertStreamToString(is);
	        }
	        response.getEntity().consumeContent();
	        return null;
			
        } catch(Exception e) {
        	Log.e("ConnectFail", e.toString());
			e.printStackTrace();
        }
        return null;    	
    }
  
  public static JSONObject postREST(String url, JSONObject c) throws Exception
  {
	 // Parses the whole response body as a single JSON object.
	 return new JSONObject(HttpPoster.doPost(url, c));
  }
  
  /**
   * Example: the body {"d":[1,2]} yields [1,2]. A body without "d" throws an Exception with the
   * message "No resultdata". The String and int variants below follow the same rule.
   */
  public static JSONArray postRESTArray(String url, JSONObject c) throws Exception
  {
	 JSONObject resdata = postREST(url, c);
	 if (resdata.has("d"))
	 	return resdata.getJSONArray("d");
	 else
		 throw new Exception("No resultdata");
  }

  public static String postRESTString(String url, JSONObject c) throws Exception
  {
	 JSONObject resdata = postREST(url, c);
	 if (resdata.has("d"))
	 	return resdata.getString("d");
	 else
		 throw new Exception("No resultdata");
  }

  public static int postRESTInt(String url, JSONObject c) throws Exception
  {
	 JSONObject resdata = postREST(url, c);
	 if (resdata.has("d"))
	 	return resdata.getInt("d");
	 else
		 throw new Exception("No resultdata");
  }

}
