/*
 * Wraps one Apache HTTP client to call a package-tracking REST endpoint with Basic authentication.
 * Each request comes from a create*Request helper, which stamps it through addHeaders. It then
 * runs through one of two paths. getInputStream hands back a Reader, gunzipped when needed, and
 * the caller must close it. executeAndDiscardContent drops the body. Both paths pass the response
 * through checkResponse, so only 200 and 204 get through. A handler serves one session, and close
 * shuts down the client's connection manager.
 */
package br.com.velrelia.muambatracker.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class HttpHandler
{
	public static final String CREATE_ACCOUNT_PAGE = "http://muambator.com.br/perfil/registre-se/";

	/**
	 * Default base used when the system property is unset. The derived package path ends in a
	 * slash, so a tracking number plus another slash can be appended directly.
	 */
	private static final String BASE_URL = "https://muambator.com.br";
	// The system property points runs and tests at another server.
	private final String PACKAGES_PAGE = System.getProperty("muambatracker.base_url", BASE_URL) + "/api/v2/pacotes/";
	
	private static final String USER_AGENT = "br.com.muambator.android/1.3.1 (21) (gzip)";
	private static final String USER_AGENT_HEADER = "User-Agent";
	private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
	/**
	 * Only gzip is requested, matching the single decoding branch in getInputStream.
	 */
	private static final String ENCODING_GZIP = "gzip";
	
	private final String userName;
	private final String password;
	private final DefaultHttpClient client;
	
	public HttpHandler(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
		this.client = new DefaultHttpClient();
		// With redirects off, a 3xx reply reaches checkResponse and becomes a ConnectionException
		// instead of being followed.
		HttpClientParams.setRedirecting(this.client.getParams(), false);
		// Only the connect timeout (10 s) is set here. Reading the response has no limit
		// configured in this class.
		HttpConnectionParams.setConnectionTimeout(this.client.getParams(), 10000);
	}
	
	public void close()
	{
		this.client.getConnectionManager().shutdown();
	}
	
	/**
	 * Headers are set anew on every request. The Authorization header is computed up front, so
	 * credentials go with the first request and not after a 401 challenge.
	 */
	public void addHeaders(HttpRequestBase request)
	{
		request.setHeader(USER_AGENT_HEADER, USER_AGENT);
		request.setHeader(ACCEPT_ENCODING_HEADER, ENCODING_GZIP);
		
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName, password);
		try
		{
			// BasicScheme encodes the user name and password into an Authorization header. The
			// checked AuthenticationException is rethrown unchecked, so the request builders need
			// not declare it.
			request.addHeader(new BasicScheme().authenticate(creds, request));
		}
		catch (AuthenticationException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Body-carrying variant used by addPackage. The content-type is set after addHeaders and the
	 * body is encoded as UTF-8.
	 */
	private HttpUriRequest createPostRequest(String url, String content) throws ConnectionException
	{
		HttpPost request = new HttpPost(url);
		addHeaders(request);
		request.setHeader("content-type", "application/json");
		
		try
		{
			request.setEntity(new StringEntity(content, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ConnectionException(e);
		}
		
		return request;
	}
	
	private HttpUriRequest createPutRequest(String url, String content) throws ConnectionException
	{
		HttpPut request = new HttpPut(url);
		addHeaders(request);
		request.setHeader("content-type", "application/json");
		
		try
		{
			request.setEntity(new StringEntity(content, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ConnectionException(e);
		}
		
		return request;
	}
	
	/**
	 * Bodiless variants serve the delivered and archive sub-resources, where the method alone
	 * picks the action: POST sets it and PUT clears it.
	 */
	private HttpUriRequest createPostRequest(String url)
	{
		HttpPost request = new HttpPost(url);
		addHeaders(request);
		return request;
	}
	
	private HttpUriRequest createPutRequest(String url)
	{
		HttpPut request = new HttpPut(url);
		addHeaders(request);
		return request;
	}
	
	private HttpUriRequest createDeleteRequest(String url)
	{
		HttpDelete request = new HttpDelete(url);
		addHeaders(request);
		return request;
	}
	
	private HttpUriRequest createGetRequest(String url)
	{
		HttpGet request = new HttpGet(url);
		addHeaders(request);
		return request;
	}

	public void addPackage(String trackingNumber, String content) throws ConnectionException, InvalidUserNameOrPassword
	{
		// POST to the package path plus tracking number plus slash creates the entry. editPackage
		// sends PUT to the same address.
		HttpUriRequest request = createPostRequest(PACKAGES_PAGE + trackingNumber + "/", content);
		executeAndDiscardContent(request);
	}
	
	public void editPackage(String trackingNumber, String content) throws ConnectionException, InvalidUserNameOrPassword
	{
		HttpUriRequest request = createPutRequest(PACKAGES_PAGE + trackingNumber + "/", content);
		executeAndDiscardContent(request);
	}

	public void removePackage(String trackingNumber) throws ConnectionException, InvalidUserNameOrPassword
	{
		HttpUriRequest request = createDeleteRequest(PACKAGES_PAGE + trackingNumber + "/");
		executeAndDiscardContent(request);
	}
	
	/**
	 * The caller owns the returned Reader and must close it to free the connection. On a failing
	 * status, checkResponse has already drained the body before throwing.
	 */
	private Reader getInputStream(String path) throws ConnectionException, InvalidUserNameOrPassword
	{
		HttpUriRequest request = createGetRequest(path);
		
		try
		{
			HttpResponse response = this.client.execute(request);
			checkResponse(response);
			
			HttpEntity entity = response.getEntity();
			InputStream ret = entity.getContent();
			
			Header contentEncoding = entity.getContentEncoding();
			// Decompresses only when the entity declares gzip content encoding. Any other or
			// missing encoding passes the bytes through as they are.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(ENCODING_GZIP))
			{
				ret = new GZIPInputStream(ret);
			}
			
			// Without a charset argument, InputStreamReader decodes with the platform default.
			return new InputStreamReader(ret);
		}
		catch (IOException e)
		{
			// IOExceptions from executing or reading are wrapped, so callers see only
			// ConnectionException and InvalidUserNameOrPassword.
			throw new ConnectionException(e);
		}
	}

	private void checkResponse(HttpResponse response) throws ConnectionException, InvalidUserNameOrPassword, IOException
	{
		int status = response.getStatusLine().getStatusCode();
		// On failure the body is drained before throwing, because no caller will read it after the
		// exception and the connection would stay held. On 200 or 204 the entity is left for the
		// caller to consume.
		if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT && response.getEntity() != null)
		{
			// Releases the connection before the error is thrown
			response.getEntity().consumeContent();
		}
		
		switch (status)
		{
			case HttpStatus.SC_OK:
			case HttpStatus.SC_NO_CONTENT:
				break;
				
			// HTTP 401 means the server rejected the stored credentials.
			case HttpStatus.SC_UNAUTHORIZED:
				throw new InvalidUserNameOrPassword();

			default:
				// Any other status, such as a 302 that was not followed or a 500, yields a message
				// like "Unexpected server response: 500 - " plus the reason phrase.
				throw new ConnectionException("Unexpected server response: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
		}
	}
	
	public Reader getPackagesStream() throws ConnectionException, InvalidUserNameOrPassword
	{
		return getInputStream(PACKAGES_PAGE);
	}
	
	public Reader getPackageStream(String trackingNumber) throws ConnectionException, InvalidUserNameOrPassword
	{
		return getInputStream(PACKAGES_PAGE + trackingNumber + "/");
	}
	
	/**
	 * Used for commands whose reply body is not needed. The response is returned, but the callers
	 * in this class ignore it.
	 */
	private HttpResponse executeAndDiscardContent(HttpUriRequest request) throws ConnectionException, InvalidUserNameOrPassword
	{
		try
		{
			HttpResponse response = client.execute(request);
			checkResponse(response);
			
			if (response.getEntity() != null)
			{
				// Closing the content stream releases the connection so the next request on this
				// client can reuse it.
				response.getEntity().getContent().close();
			}
			
			return response;
		}
		catch (IOException e)
		{
			throw new ConnectionException(e);
		}
	}

	public void markPackageAsDelivered(String trackingNumber) throws ConnectionException, InvalidUserNameOrPassword
	{
		// Delivery state is set by POST and cleared by PUT on the same sub-resource. Archiving
		// below follows the same pairing.
		HttpUriRequest request = createPostRequest(PACKAGES_PAGE + trackingNumber + "/marcar-como-entregue/");
		executeAndDiscardContent(request);
	}
	
	public void unmarkPackageAsDelivered(String trackingNumber) throws ConnectionException, InvalidUserNameOrPassword
	{
		HttpUriRequest request = createPutRequest(PACKAGES_PAGE + trackingNumber + "/marcar-como-entregue/");
		executeAndDiscardContent(request);
	}

	public void archivePackage(String trackingNumber) throws ConnectionException, InvalidUserNameOrPassword
	{
		HttpUriRequest request = createPostRequest(PACKAGES_PAGE + trackingNumber + "/arquivar/");
		executeAndDiscardContent(request);
	}

	public void unarchivePackage(String trackingNumber) throws ConnectionException, InvalidUserNameOrPassword
	{
		HttpUriRequest request = createPutRequest(PACKAGES_PAGE + trackingNumber + "/arquivar/");
		executeAndDiscardContent(request);
	}
}
