/*
 * Runs one server request on a worker thread and sends the result to `handler` as a `Bundle`
 * inside a `Message`. In mode 1 the result is the XML data the SOAP response carries; in mode 2
 * that XML gives a URL whose bytes are downloaded and stored encrypted. When there is no network,
 * or the request is limited to once per session, it can instead answer from an encrypted cached
 * copy. Callers set the context, resources, handler and progress dialog (`showProgress`), then a
 * request (`setXmlRequest` or `setFileRequest`), then call `execute`. Failures are reported
 * through `ExceptionErrType`: -4000 not logged in, -1000 SOAP error, -100 or -10002 bad XML,
 * -10001 download failure, -2000 cache read failure and -3000 no cache.
 */
package app.data.request;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import it.renvemex.MyPayRoll.R;

public class CachedDataRequest
{

	private Resources resources;
	// 1 = xml request, 2 = file request
	private int mode;
	/**
	 * Receives every result `Message`, from the worker thread, from the cache readers and from
	 * `loginDevice`, so it must be set before `execute`.
	 */
	public Handler handler;

	/**
	 * True from the moment `startRequest` shows the dialog until the worker thread ends. `execute`
	 * does nothing while it is set, and `cancelRequest` only acts while it is set.
	 */
	private boolean loading = false;
	// set when loginDevice has already sent the server's error to the handler
	private boolean loginReplied = false;

	private String xmlFileName;
	private String xmlFolderName;
	private ProgressDialog progressDialog;
	private String title;
	private boolean saveAtRapporto;


	private int requestType;
	private String fileName;
	private String fileExtension;
	private int parseType;
	/**
	 * Defaults to the empty string, so requests sent without `setParamsOther` pass "" as the extra
	 * parameters.
	 */
	private String paramsOther = "";
	/**
	 * Assigned by the worker itself at the start of `run`, and interrupted by `cancelRequest`.
	 */
	private Thread workerThread;
	private String action;
	private String params;
	private boolean save;
	private int parseTypeForSave;
	private boolean onceForSession;
	/**
	 * Only `setFileRequestWithExtras` sets it. When it is non-null, this same `Bundle` is filled
	 * in place and sent, instead of a new one, and keys written by an earlier response stay in it
	 * unless they are written again.
	 */
	private Bundle extras;
	private Context context;
	/**
	 * When true, the worker neither logs in nor checks the session id before sending the request.
	 */
	private boolean skipLogin = false;
	private String urlOverride = "";

	// cancels the request when the progress dialog is cancelled
	DialogInterface.OnCancelListener cancellerListener = new DialogInterface.OnCancelListener()
	{

		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancelRequest();
		}

	};

	// waits the use response to what to do
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The positive button of the login question starts a network request, which logs in
			// first because there is no session yet. Any other button answers from the cache of
			// the current mode.
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					startRequest();
					break;

				default:
					if (mode == 1)
					{
						deliverCachedXml();
					}
					if (mode == 2)
					{
						deliverCachedFile();
					}
					break;
			}
		}
	};

	// uses the params set by XML or SAVE to download the rsponse

	private void startRequest()
	{
		// `showProgress` must already have created the dialog, because it is shown here without a
		// null check.
		progressDialog.show();
		// Set on the calling thread before the worker starts, so a second `execute` made in the
		// meantime is ignored.
		loading = true;

		// create the connection in a new thread
		Thread myThread = new Thread(mode == 1 ? "WsClientCachedXml" : "DownloadCachedXml")
		{
			// Label written to `ExceptionErrType` by the catch blocks and by the branch where no
			// response stream arrives.
			private String exceptionType = "";

			@Override
			public void run()
			{
				// save the thread
				workerThread = Thread.currentThread();

				String errCode = "";
				String errTitle = "";
				Bundle data;
				// The caller's extras carry through to the handler alongside the request and
				// response keys.
				if (extras == null)
				{
					data = new Bundle();
				}
				else
				{
					data = extras;
				}
				// Echoes the request parameters so the handler can tell which request this answer
				// belongs to.
				data.putInt("RequestType", requestType);
				data.putString("RequestAction", action);
				data.putString("RequestParams", params);
				data.putString("RequestParamsOther", paramsOther);
				data.putBoolean("RequestSave", save);
				data.putString("RequestXmlFileName", xmlFileName);
				data.putString("RequestXmlFolderName", xmlFolderName);
				data.putBoolean("RequestSaveAtRapporto", saveAtRapporto);
				data.putInt("RequestParseType", parseType);
				data.putInt("RequestParseTypeForSave", parseTypeForSave);
				data.putBoolean("RequestOnceForSession", onceForSession);
				// Only file requests add the file name, extension and title.
				if (mode == 2)
				{
					data.putString("FileName", fileName);
					data.putString("FileExtension", fileExtension);
					data.putString("Title", title);
				}

				// login if not logged in
				if ("".equals(AppSettings.getSessionId()) && !skipLogin)
				{
					// Its boolean result is not used. Success is judged by reading the session id
					// again just below.
					loginDevice();
				}

				// the data does not come from the cache
				data.putBoolean("ResponseFromCache", false);

				// The same condition is checked again after the login attempt. The request goes
				// ahead only if the session id is no longer empty or login is skipped.
				if ("".equals(AppSettings.getSessionId()) && !skipLogin)
				{
					// still not logged in
					data.putInt("ResponseParseType", 0);
					data.putString("ResponseErrMessage", "");
					data.putString("ExceptionErrMessage", "Not logged in");
					data.putString("ExceptionErrType", "-4000");
					data.putBoolean("FileExists", false);

					// transfer the data to the main thread, unless the login sent its own error
					if (!loginReplied)
					{
						Message msg = new Message();
						msg.setData(data);
						handler.sendMessage(msg);
					}

					// hide the progress dialog
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
				}
				else
				{

					SoapClient client = new SoapClient();

					// try to download the record
					String url = AppSettings.getUserCode();
					// A non-empty urlOverride replaces the user code in the request. Only
					// setXmlRequest clears it, so it stays set across file requests.
					if (!"".equals(urlOverride))
					{
						url = urlOverride;
					}

					// A null stream means no response arrived; that case is handled below using
					// `client.getLastError()`.
					InputStream soapResponseStream = client.postSoapRequest(url, "",
							"", AppSettings.getSessionId(), "", action, params, paramsOther, "", "", "");

					if (soapResponseStream != null)
					{
						try
						{
							//	soap only
							String response = client.readStream(soapResponseStream);
							SoapResponseParser soapParser = new SoapResponseParser();
							SoapResponse soapResponse = soapParser.parseResponse(response);
							data.putString("ResponseSoapString", response);

							// `errTitle` is reused as a scratch variable for each field, and every
							// null field is stored as "".
							errCode = soapResponse.errorCode;
							data.putString("ResponseErrCode", errCode != null ? errCode : "");
							errTitle = soapResponse.errorTitle;
							data.putString("ResponseErrTitle", errTitle != null ? errTitle : "");
							errTitle = soapResponse.errorMessage;
							data.putString("ResponseErrMessage", errTitle != null ? errTitle : "");
							errTitle = soapResponse.data;
							data.putString("ResponseData", errTitle != null ? errTitle : "");
							errTitle = "";

							// A null, empty or "0" error code counts as success. Any other code,
							// such as "3", goes to the SOAP error branch with type -1000.
							if ("0".equals(soapResponse.errorCode != null ? soapResponse.errorCode : "") || "".equals(soapResponse.errorCode != null ? soapResponse.errorCode : ""))
							{
								// no error present
								XmlResponseParser xmlParser = new XmlResponseParser(context, soapResponse.data, parseTypeForSave, save);

								if (xmlParser.isDataLoaded())
								{
									// xml parsed 
									// save
									if (save)
									{
										LoadingIndicator.show();
									}

									String url1;
									// In mode 1 the XML already sits in `ResponseData`, so only
									// the parse type and empty error fields are added.
									if (mode == 1)
									{
										data.putInt("ResponseParseType", parseTypeForSave);

										// send the error message or not
										data.putString("ExceptionErrMessage", "");
										data.putString("ExceptionErrType", "");
									}
									else
									{
										//	xml to file
										ParamMap rowz = xmlParser.getValues();
										// In mode 2 the parsed XML must hold a `URL` value.
										// Without one, the request fails with type -10002.
										if (rowz.hasValue("URL"))
										{
											url1 = rowz.getString("URL");
											try
											{
												URL url2 = new URL(url1);
												URLConnection conexion = url2.openConnection();
												conexion.connect();

												// file temp
												InputStream input = url2.openStream();
												InputStream osFile = new BufferedInputStream(input);

												// byte array 
												int inTemp = osFile.available();
												ByteArrayOutputStream osTemp = new ByteArrayOutputStream(inTemp);

												// byte buffer for transfer
												byte[] buf1 = new byte[1024];

												// transfer data in buffer
												int tbyte;
												// Copies the download in chunks of up to 1024 bytes
												// until `read` returns -1 at end of stream.
												while ((tbyte = osFile.read(buf1)) != -1)
												{
													osTemp.write(buf1, 0, tbyte);
												}

												// copy data from buffer
												byte[] fileContent = osTemp.toByteArray();

												AppSettings.setKey(fileContent);

												// encrypt and save 
												if (!"".equals(fileName))
												{
													// encrypt
													byte[] encryptedContent = CryptoUtils.encryptBytes(fileContent, AppSettings.getCipher());

													// save file
													SecureFileStore.writeBytesSubfolder("Files", fileName, encryptedContent);
												}

												// close
												osTemp.flush();
												osTemp.close();
												osFile.close();

												// return the array
												data.putByteArray("DataByteArray", fileContent);
												data.putInt("ResponseParseType", parseTypeForSave);

												// send the error message or not
												data.putString("ExceptionErrMessage", "");
												data.putString("ExceptionErrType", "");
												data.putString("FileToShow", fileName);
												data.putString("URL", url1);

												data.putBoolean("HasByteArray", true);
												data.putBoolean("FileExists", true);
											}
											catch (Exception e)
											{
												// return error
												data.putInt("ResponseParseType", 0);

												// send the error message or not
												data.putString("ExceptionErrMessage", e.getMessage());
												data.putString("ExceptionErrType", "-10001");
												data.putBoolean("FileExists", false);
											}
										}
										else
										{
											// return error
											data.putInt("ResponseParseType", 0);

											// send the error message or not
											data.putString("ExceptionErrMessage", "Bad XML");
											data.putString("ExceptionErrType", "-10002");
											data.putBoolean("FileExists", false);
										}
									}
								}
								else
								{
									//XML not correct format
									// return error
									data.putInt("ResponseParseType", 0);

									// send the error message or not
									data.putString("ExceptionErrMessage", "Bad XML");
									data.putString("ExceptionErrType", "-100");
									data.putBoolean("FileExists", false);
								}
							}
							else
							{
								//	SOAP error
								// return error
								data.putInt("ResponseParseType", 0);

								// send the error message or not
								data.putString("ExceptionErrMessage", "Soap error");
								data.putString("ExceptionErrType", "-1000");
								data.putBoolean("FileExists", false);
							}

							// transfer the data to the main thread
							Message msg = new Message();
							msg.setData(data);
							handler.sendMessage(msg);
						}
						catch (IOException e)
						{
							exceptionType = "IOException";
							data.putString("ResponseSoapString", "");
							data.putString("ResponseErrCode", "");
							data.putString("ResponseErrTitle", "");
							data.putString("ResponseErrMessage", "");
							data.putString("ResponseData", "");
							data.putInt("ResponseParseType", 0);
							data.putString("ExceptionErrMessage", e.getMessage());
							data.putString("ExceptionErrType", exceptionType);
							data.putBoolean("FileExists", false);

							// transfer the data

							Message msg = new Message();
							msg.setData(data);
							handler.sendMessage(msg);
						}
						catch (Exception e)
						{
							exceptionType = "Exception";

							data.putString("ResponseSoapString", "");
							data.putString("ResponseErrCode", "");
							data.putString("ResponseErrTitle", "");
							data.putString("ResponseErrMessage", "");
							data.putString("ResponseData", "");
							data.putInt("ResponseParseType", 0);

							data.putString("ExceptionErrMessage", e.getMessage());
							data.putString("ExceptionErrType", exceptionType);
							data.putBoolean("FileExists", false);

							// transfer the data

							Message msg = new Message();
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}
					else
					{
						// In this case `ExceptionErrType` holds this text rather than a numeric
						// code.
						exceptionType = "No data retrieved.";
						data.putString("ResponseSoapString", "");
						data.putString("ResponseErrCode", "");
						data.putString("ResponseErrTitle", "");
						data.putString("ResponseErrMessage", "");
						data.putString("ResponseData", "");
						data.putInt("ResponseParseType", 0);

						data.putString("ExceptionErrMessage", client.getLastError());
						data.putString("ExceptionErrType", exceptionType);
						data.putBoolean("FileExists", false);

						// transfer the data to the main thread
						Message msg = new Message();
						msg.setData(data);
						handler.sendMessage(msg);
					}

					// hide the progress dialog
					if (progressDialog != null)
					{
						if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}
					}
				}

				// not loading any more
				loading = false;
			}

		};

		// start downloading
		myThread.start();
	}

	// checks whether the cached xml exists
	private boolean isCachedFileAvailable()
	{
		// Only mode 1 can report a cached copy. In mode 2 this always returns false, so `execute`
		// starts a new request there.
		if (mode == 1)
		{
			String cachedName = xmlFolderName + File.separator + xmlFileName;
			// The cached XML may be in either the nested or the subfolder store, and either one
			// counts.
			if (SecureFileStore.fileExistsNested(cachedName) || SecureFileStore.fileExistsSubfolder(cachedName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Only checks that the file exists under the "Files" subfolder; the bytes are not read here.
	 * The request names go under RequestFileName and RequestFolderName, not the RequestXml keys
	 * used by the other paths.
	 */
	private void deliverCachedFile()
	{
		Bundle data;
		if (extras == null)
		{
			data = new Bundle();
		}
		else
		{
			data = extras;
		}

		// save the request parameters
		data.putInt("RequestType", requestType);
		data.putString("RequestAction", action);
		data.putString("RequestParams", params);
		data.putString("RequestParamsOther", paramsOther);
		data.putBoolean("RequestSave", save);
		data.putString("RequestFileName", xmlFileName);
		data.putString("RequestFolderName", xmlFolderName);
		data.putBoolean("RequestSaveAtRapporto", saveAtRapporto);
		data.putInt("RequestParseType", parseType);
		data.putInt("RequestParseTypeForSave", parseTypeForSave);
		data.putBoolean("RequestOnceForSession", onceForSession);
		data.putString("FileToShow", fileName);
		data.putString("FileName", fileName);
		data.putString("FileExtension", fileExtension);
		data.putString("Title", title);

		LoadingIndicator.show();
		// The file sits in the "Files" subfolder under `fileName`, where the mode 2 download saves
		// it.
		String cachedFile = "Files" + File.separator + fileName;

		if (SecureFileStore.fileExistsSubfolder(cachedFile))
		{
			data.putBoolean("ResponseFromCache", true);
			// add the error values
			data.putString("ResponseSoapString", "");
			data.putString("ResponseErrCode", "");
			data.putString("ResponseErrTitle", "");

			// return the cached file content
			try
			{
				data.putString("ResponseErrMessage", "");
				data.putInt("ResponseParseType", parseTypeForSave);
				data.putString("ExceptionErrMessage", "");
				data.putString("ExceptionErrType", "");
				data.putString("FileToShow", fileName);
				data.putBoolean("FileExists", true);
			}
			catch (Exception e)
			{
				data.putInt("ResponseParseType", 0);
				data.putString("ResponseData", "");
				data.putString("ExceptionErrMessage", e.getMessage());
				data.putString("ExceptionErrType", "-2000");
			}
		}
		else
		{
			// A missing file reports type -3000.
			data.putInt("ResponseParseType", 0);
			data.putString("ResponseData", "");
			data.putString("ExceptionErrMessage", "File does not exists");
			data.putString("ExceptionErrType", "-3000");
		}

		// transfer the data to the main thread
		Message msg2 = new Message();
		msg2.setData(data);
		handler.sendMessage(msg2);
	}

	/**
	 * Runs on the calling thread and returns the decrypted cached XML. Its `ResponseParseType` is
	 * `parseType`, while a network answer uses `parseTypeForSave`.
	 */
	private void deliverCachedXml()
	{
		Bundle data;
		if (extras == null)
		{
			data = new Bundle();
		}
		else
		{
			data = extras;
		}

		// save the request parameters
		data.putInt("RequestType", requestType);
		data.putString("RequestAction", action);
		data.putString("RequestParams", params);
		data.putString("RequestParamsOther", paramsOther);
		data.putBoolean("RequestSave", save);
		data.putString("RequestXmlFileName", xmlFileName);
		data.putString("RequestXmlFolderName", xmlFolderName);
		data.putBoolean("RequestSaveAtRapporto", saveAtRapporto);
		data.putInt("RequestParseType", parseType);
		data.putInt("RequestParseTypeForSave", parseTypeForSave);
		data.putBoolean("RequestOnceForSession", onceForSession);

		LoadingIndicator.show();
		String cachedFile = xmlFolderName + File.separator + xmlFileName;
		// load from the cached file
		if (SecureFileStore.fileExistsNested(cachedFile) || SecureFileStore.fileExistsSubfolder(cachedFile))
		{
			data.putBoolean("ResponseFromCache", true);
			// add the error values
			data.putString("ResponseSoapString", "");
			data.putString("ResponseErrCode", "");
			data.putString("ResponseErrTitle", "");
			data.putString("ResponseErrMessage", "");

			// return the cached file content
			try
			{
				String content = "";
				// When both copies exist, the nested store is read.
				if (SecureFileStore.fileExistsNested(cachedFile))
				{
					content = SecureFileStore.readStringNested(xmlFolderName, xmlFileName);
					content = CryptoUtils.decryptString(content, AppSettings.getCipher());
				}
				else
				{
					content = SecureFileStore.readStringSubfolder(xmlFolderName, xmlFileName);
					content = CryptoUtils.decryptString(content, AppSettings.getCipher());
				}

				data.putInt("ResponseParseType", parseType);
				data.putString("ResponseData", content);
				data.putString("ExceptionErrMessage", "");
				data.putString("ExceptionErrType", "");
			}
			catch (Exception e)
			{
				data.putInt("ResponseParseType", 0);
				data.putString("ResponseData", "");
				data.putString("ExceptionErrMessage", e.getMessage());
				data.putString("ExceptionErrType", "-2000");

			}
		}
		else
		{
			// no cached data available 
			data.putInt("ResponseParseType", 0);
			data.putString("ResponseData", "");
			data.putString("ResponseErrMessage", "");
			data.putString("ExceptionErrMessage", "File does not exists");
			data.putString("ExceptionErrType", "-3000");
		}

		// transfer the data to the main thread
		Message msg2 = new Message();
		msg2.setData(data);
		handler.sendMessage(msg2);
	}

	public void onProgress(final int percent)
	{
	}

	public void onFinish()
	{
	}

	// Cancel the current request if running
	private void cancelRequest()
	{
		// `workerThread` is only assigned once the worker runs, so it is used only while `loading`
		// is set.
		if (loading)
		{
			workerThread.interrupt();
		}
	}

	// logs the device in before the connection
	private boolean loginDevice()
	{
		Bundle data;
		Message msg2;
		boolean result = false;
		// Reset on every attempt, so an earlier failure cannot hide the worker's not-logged-in
		// message.
		loginReplied = false;

		SoapClient client = new SoapClient();
		// Eight values joined with "|", in this fixed order.
		String deviceInfo = AppSettings.getPassword() + "|"
				+ AppUtils.getLanguageCode() + "|"
				+ AppSettings.getAppVersion() + "|"
				+ AppUtils.getDeviceName() + "|"
				+ AppSettings.getAndroidId() + "|"
				+ AppUtils.getSdkVersion() + "|"
				+ AppSettings.getRapporto() + "|"
				+ AppUtils.getBlankValue();

		InputStream soapResponseStream = client.postSoapRequest(AppSettings.getUserCode(), "", "", "", "", "login", deviceInfo, "", "", "", "");
		if (soapResponseStream != null)
		{
			try
			{
				String response = client.readStream(soapResponseStream);
				SoapResponseParser soapParser = new SoapResponseParser();
				SoapResponse soapResponse = soapParser.parseResponse(response);
				String xml = soapResponse.data;

				// Normalized so that the comparisons below never call `equals` on a null code.
				if (soapResponse.errorCode == null)
				{
					soapResponse.errorCode = "";
				}

				if ("0".equals(soapResponse.errorCode) || "".equals(soapResponse.errorCode))
				{
					// no error present
					XmlResponseParser xmlParser = new XmlResponseParser(context, soapResponse.data, 100, false);

					if (xmlParser.isDataLoaded())
					{
						ParamMap rowz = xmlParser.getValues();
						// The login counts as successful only when the reply has a `Guid`.
						if (rowz.containsKey("Guid"))
						{
							LoginPrefs.setCurrentGUID(context, rowz.getString("Guid"));

							// save the device code with the low case user code
							if (rowz.containsKey("DeviceCode"))
							{
								// The device code is stored under the lower-case, trimmed user
								// code, so " MRossi" becomes "mrossi".
								LoginPrefs.setDeviceCode(context, rowz.getString("DeviceCode"), AppSettings.getUserCode().toLowerCase().trim());
							}
							
							// login authorization token 
							if (rowz.containsKey("DeviceAuthToken"))
							{
								LoginPrefs.putPreference(context, "DeviceAuthToken", rowz.getString("DeviceAuthToken"));
							}
							else
							{
								LoginPrefs.removePreference(context, "DeviceAuthToken");
							}
							result = true;
						}
					}
				}
				else
				{
					// error logging in
					if (soapResponse.errorCode.equals("7"))
					{
						LoginPrefs.clearLoginData(context, AppSettings.getUserCode());
						AppSettings.setUserCode("");
					}

					// transfer the data
					data = extras;
					if (extras == null)
					{
						data = new Bundle();
					}
					data.putInt("RequestType", requestType);
					data.putString("RequestAction", action);
					data.putString("RequestParams", params);
					data.putString("RequestParamsOther", paramsOther);
					data.putBoolean("RequestSave", save);
					data.putString("RequestXmlFileName", xmlFileName);
					data.putString("RequestXmlFolderName", xmlFolderName);
					data.putBoolean("RequestSaveAtRapporto", saveAtRapporto);
					data.putInt("RequestParseType", parseType);
					data.putInt("RequestParseTypeForSave", parseTypeForSave);
					data.putBoolean("RequestOnceForSession", onceForSession);

					data.putInt("ResponseParseType", 0);
					// Here `ExceptionErrType` is the server's own error code, not one of the
					// negative codes.
					data.putString("ExceptionErrMessage", soapResponse.errorMessage);
					data.putString("ExceptionErrType", soapResponse.errorCode);
					data.putBoolean("FileExists", false);

					data.putString("ResponseSoapString", response);
					data.putString("ResponseErrCode", soapResponse.errorCode != null ? soapResponse.errorCode : "");
					data.putString("ResponseErrTitle", soapResponse.errorTitle != null ? soapResponse.errorTitle : "");
					data.putString("ResponseErrMessage", soapResponse.errorMessage != null ? soapResponse.errorMessage : "");
					data.putString("ResponseData", soapResponse.data != null ? soapResponse.data : "");

					msg2 = new Message();
					msg2.setData(data);
					handler.sendMessage(msg2);
					// Tells the worker that the error has already been delivered, so it skips its
					// -4000 message.
					loginReplied = true;
				}
			}
			catch (Exception e)
			{
				result = false;
			}
		}
		return result;
	}

	public void execute()
	{
		// Entry point. A call made while a request is running is ignored.
		if (!loading)
		{
			boolean xmlavailable = false;
			// A network request is tried only when a connection is available and
			// `isReturningUser()` is false; otherwise the cache answers.
			if (AppUtils.isNetworkAvailable(context) && !AppSettings.isReturningUser())
			{
				if (!"".equals(AppSettings.getSessionId()))
				{
					// If `claimOnce` accepts `xmlFileName`, a fresh request is made. Otherwise the
					// cached copy is used when one exists, or a request is made when none exists.
					if (onceForSession)
					{
						if (AppSettings.claimOnce(xmlFileName))
						{
							startRequest();
						}
						else
						{
							xmlavailable = isCachedFileAvailable();
							if (xmlavailable)
							{
								if (mode == 1)
								{
									deliverCachedXml();
								}
								if (mode == 2)
								{
									deliverCachedFile();
								}
							}
							else
							{
								startRequest();
							}
						}
					}
					else
					{
						startRequest();
					}
				}
				else
				{
					// ask whether to log on
					new AlertDialog.Builder(context).setMessage(resources.getString(R.string.login_now_question)).setPositiveButton(resources.getString(R.string.yes), dialogClickListener)
							.setNegativeButton("No", dialogClickListener).show();
				}
			}
			else
			{
				// no connection to use: deliver the cached data
				if (mode == 1)
				{
					deliverCachedXml();
				}
				if (mode == 2)
				{
					deliverCachedFile();
				}
			}
		}
	}

	public void stop()
	{
		cancelRequest();
	}

	/**
	 * Selects mode 1 and resets `skipLogin` and `urlOverride`; `extras` keeps whatever it held
	 * before.
	 */
	public void setXmlRequest(final int requestType, final String action, final String params, final boolean save, final String xmlFileName, final String xmlFolderName, final boolean saveAtRapporto, final int parseType, final int parseTypeForSave,
	                          final boolean onceForSession)
	{
		this.requestType = requestType;
		this.action = action;
		this.params = params;
		this.save = save;
		this.xmlFileName = xmlFileName;
		this.xmlFolderName = xmlFolderName;
		this.saveAtRapporto = saveAtRapporto;
		this.parseType = parseType;
		this.parseTypeForSave = parseTypeForSave;
		this.onceForSession = onceForSession;
		this.mode = 1;
		this.skipLogin = false;
		this.urlOverride = "";
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * The dialog is created once with `context`, so `setContext` must come first. Later calls only
	 * change the message. Cancelling it interrupts the running request.
	 */
	public void showProgress(final String message)
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(context);
		}

		// when cancelled
		progressDialog.setOnCancelListener(cancellerListener);

		// the ways to show
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// set the message
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
	}

	// call for filename 
	public void setFileRequest(final int requestType, final String action, final String params, final boolean save, final String xmlFileName, final String xmlFolderName, final boolean saveAtRapporto, final int parseType, final int parseTypeForSave,
	                           final boolean onceForSession, final String fileName, final String fileExtension, final String title)
	{
		this.requestType = requestType;
		this.action = action;
		this.params = params;
		this.save = save;
		this.xmlFileName = xmlFileName;
		this.xmlFolderName = xmlFolderName;
		this.saveAtRapporto = saveAtRapporto;
		this.parseType = parseType;
		this.parseTypeForSave = parseTypeForSave;
		this.onceForSession = onceForSession;
		this.fileName = fileName;
		this.fileExtension = fileExtension;
		this.title = title;
		this.mode = 2;
	}

	/**
	 * Same as `setFileRequest`, but also sets the `Bundle` that results are written into.
	 */
	public void setFileRequestWithExtras(final int requestType, final String action, final String params, final boolean save, final String xmlFileName, final String xmlFolderName, final boolean saveAtRapporto, final int parseType, final int parseTypeForSave,
	                                     final boolean onceForSession, final String fileName, final String fileExtension, final String title, Bundle extras)
	{
		this.requestType = requestType;
		this.action = action;
		this.params = params;
		this.save = save;
		this.xmlFileName = xmlFileName;
		this.xmlFolderName = xmlFolderName;
		this.saveAtRapporto = saveAtRapporto;
		this.parseType = parseType;
		this.parseTypeForSave = parseTypeForSave;
		this.onceForSession = onceForSession;
		this.fileName = fileName;
		this.fileExtension = fileExtension;
		this.title = title;
		this.extras = extras;
		this.mode = 2;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public void setParamsOther(String paramsOther)
	{
		this.paramsOther = paramsOther;
	}

	public void setResources(Resources resources)
	{
		this.resources = resources;
	}

	/**
	 * Must be called after `setXmlRequest`, which resets the flag to false.
	 */
	public void setSkipLogin(boolean skipLogin)
	{
		this.skipLogin = skipLogin;
	}
}
