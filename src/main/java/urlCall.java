import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

//
// Makes a call to the server and hands back the response.
//
public class urlCall
{
	//
	// An HTTP GET of the URL, with caching off so that each status
	// call reaches the server. A failure throws to the caller.
	//
	static InputStream
	doCall(Frame frame, String url) throws IOException
		{
		URLConnection conn = new URL(url).openConnection();
		conn.setUseCaches(false);
		return(conn.getInputStream());
		}
}
