/*
 * Sends a score to a fixed HTTP endpoint by appending the caller's query parameters to baseUrl,
 * then reads the reply body into response, which getResponse returns. getResponse gives null until
 * submitScore has run.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreSubmitter {

	String response = null;
	String baseUrl = "http://www.scores.example/gamescore/addscore.asp?";

	public void submitScore(String parameters) {
    
	String serverRequestURL = baseUrl + parameters;
    HttpConnection conn = null;
    DataInputStream dis = null;
    StringBuffer sb = new StringBuffer();
    try {
      // send the request
      conn = (HttpConnection) Connector.open(serverRequestURL, Connector.READ_WRITE);
      dis = new DataInputStream(conn.openDataInputStream());
      // get the response back
      long i = 0L;
      long size = conn.getLength();
      // When the server announces no length (-1), nothing is read and the response stays empty.
      if (size != -1) {
        for (i = 0; i < size; i++) {
          int ch = 0;
          // read one character
          if ((ch = dis.read()) == -1) {
            // stream ended before the announced length: append whatever still arrives
            while ((ch = dis.read()) != -1) {
              sb.append((char)ch);
            }
          } else {
            sb.append((char)ch);
          }
        }
      }
    } catch (Exception e) {
      // assign exception status
      sb = new StringBuffer("ERROR!");
    } finally {
      // closing the connection always
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
      }
      try{
    	  if (dis!=null){
    	  dis.close();
    	  }
      }catch(Exception e){}
    }
    // The result is the body text, an empty string when no length was given, or ERROR! after any
    // failure to open or read.
    response = sb.toString();
    
  }
  public String getResponse() {
    return this.response;
  }

}
