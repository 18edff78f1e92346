/*
 * Logs into a web page by clearing the browser's cookies and loading url. Once that page has
 * loaded, it injects JavaScript that fills the UserName and Password fields and clicks the submit
 * button. The optional callback is handed to whenPageIsLoaded before the script runs.
 */
package ericsson.tv.cloud.client.android;

public class Login implements Runnable {
	private final IWebBrowser browser;
	private final String url;
	private final String login;
	private final String password;
	private final Runnable callback;	

	public Login(IWebBrowser browser, String url, String login, String password, Runnable callback) {
		this.browser = browser;
		this.url = url;
		this.login = login;
		this.password = password;
		this.callback = callback;
	}	
	
	public void run()
	{					
		browser.removeAllCookies();
		
		browser.load(url, null, new Runnable() {
			@Override
			public void run() {
				doLogin();
			}
		});						
	}
	
	protected void doLogin()
	{		
		browser.whenPageIsLoaded(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.run();
			}
		});
		
		String scriptTemplate = "window.document.getElementById('UserName').value = '%s';window.document.getElementById('Password').value = '%s';javascript:jQuery(':submit').click();";

		String script = String.format(scriptTemplate, escapeJs(this.login), escapeJs(this.password));

		browser.evaluateJavascript(script, null);							
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value)
	{
		if (value == null)
			return null;
		// Backslashes are doubled first so the escapes added afterwards are not doubled again; for
		// example, O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
