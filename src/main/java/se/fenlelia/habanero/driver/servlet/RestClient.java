/*
 * Sends each DriverRequest as a UTF-8 JSON body in an HTTP POST to one fixed URL. It then parses
 * the reply body back into a DriverResponse.
 */
package se.fenlelia.habanero.driver.servlet;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

class RestClient {

	final String url;

	RestClient(final String url) {
		this.url = url;
	}

	/**
	 * Any status other than 200 becomes an IOException naming the URL and status line. The finally
	 * block closes the response even on failure, and closeQuietly tolerates the null left when
	 * execute throws.
	 */
	private String post(final String request) throws IOException {
		CloseableHttpResponse response = null;
		try {
			final HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(request, "UTF-8"));
			// A new default client is created for every call.
			response = HttpClients.createDefault().execute(post);
			final StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != 200) {
				throw new IOException(url + " - " + statusLine.toString());
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		finally {
			IOUtils.closeQuietly(response);
		}
	}

	DriverResponse post(final DriverRequest request) throws IOException {
		final String jsonRequest = request.toJson();
		final String jsonResponse = post(jsonRequest);
		return DriverResponse.applyJson(jsonResponse);
	}
}
