/*
 * Converts a web service authentication definition to XML and back. parseWebService runs a SAX
 * parser, with external entities and DTD loading turned off, using a private instance of this
 * class as the content handler. characters collects text only inside the webservice root.
 * endElement then routes each element's text by local name to a setter on service_. service_ is
 * either the base service passed in or an object created from the type element. Values that come
 * in pairs (a header key and its value, an expiry type and its format) are carried between
 * elements in lastFieldVal_, and prior clients are gathered in three lists that endDocument
 * attaches. generateWebServiceXml builds a DOM tree, writes each property only when there is no
 * source service or the value differs from it, encrypts credentials or writes a placeholder, and
 * serializes the tree as indented UTF-8.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *
 * Utility class to parse and generate the XML for a
 * custom web service authentication.
 */
public class FMEWebServiceParser implements ContentHandler
{

	//////////////////////////////////////////
	// Data
	//////////////////////////////////////////

	// XML element names
	private static final String kWebService = "webservice";

	private static final String kAuthentication = "authentication";

	private static final String kClientID = "client_id";

	private static final String kClientSecret = "client_secret";

	/**
	 * Read as true only when the text is exactly "yes"; the writer emits an empty element for
	 * false, which reads back as false.
	 */
	private static final String kClientSecretRequired = "client_secret_required";

	private static final String kScope = "scope";

	private static final String kRedirectURI = "redirect_uri";

	private static final String kAuthURL = "authorization_url";

	private static final String kUserAgent = "user_agent";

	private static final String kRequestTokenURL = "request_token_url";

	private static final String kTokenRefreshURL = "access_token_url";

	private static final String kAuthCodeForTokenURL = "auth_code_for_token";

	private static final String kDescription = "description";

	private static final String kMarkdownDescription = "markdown_description";

	private static final String kConnDesc = "connection_description";

	private static final String kMarkdownConnDesc = "markdown_connection_description";

	private static final String kVersionKey = "version";

	private static final String kTokenRefreshRequestFormat = "access_token_request_format";

	private static final String kAuthorizationHeaderFormat = "authorization_header_format";

	private static final String kExpiryTokenObjectKey = "expiry_object_key";

	private static final String kAccessTokenFormat = "token_format";

	private static final String kAPITokenKeyItemName = "token_item_name";

	/**
	 * Each gui_line text becomes one connection parameter key with an empty value when read.
	 */
	private static final String kGUILine = "gui_line";

	private static final String kType = "type";

	private static final String kAuthType = "auth_type";

	private static final String kVerifySslCertDefault = "verify_ssl_certificate_default";

	// additions for oauth 2
	private static final String kAuthCodeTokenRequestFormat = "authcode_token_exchange_request_format";

	private static final String kPKCECodeChallengeMethod = "pkce_code_challenge_method";

	private static final String kPKCECodeVerifierLength = "pkce_code_verifier_length";

	// additions for connection param headers
	private static final String kNCHeaderFields = "nc_header_fields";

	private static final String kNCHeaderKey = "nc_header_key";

	private static final String kNCHeaderVal = "nc_header_val";

	private static final String kNCAuthCodeHeaderFields = "nc_authcode_header_fields";

	private static final String kNCAuthCodeHeaderKey = "nc_authcode_header_key";

	private static final String kNCAuthCodeHeaderVal = "nc_authcode_header_val";

	private static final String kNCRefreshTokenHeaderFields = "nc_refreshtoken_header_fields";

	private static final String kNCRefreshTokenHeaderKey = "nc_refreshtoken_header_key";

	private static final String kNCRefreshTokenHeaderVal = "nc_refreshtoken_header_val";

	/**
	 * Wrapper for prior_client groups; each group holds one id, secret and state element in that
	 * order.
	 */
	private static final String kPriorClients = "prior_clients";

	private static final String kPriorClient = "prior_client";

	private static final String kPriorClientId = "id";

	private static final String kPriorClientSecret = "secret";

	private static final String kPriorClientState = "state";

	private static final String kNCGUIFields = "nc_gui_fields";

	private static final String kNCGUIField = "nc_gui_field";

	/**
	 * Like the other boolean flags here, written as "yes" when true and as an empty element when
	 * false.
	 */
	private static final String kAllowBearerHeader = "use_bearer_token";

	private static final String kAllowQueryString = "use_query_string";

	private static final String kExpiryTimeFormat = "expiry_time_format";

	private static final String kExpiryType = "expiry_type";

	private static final String kExpiryFormat = "expiry_format";

	private static final String kHelpURL = "help_url";

	// Type of Auth
	private static final String kTokenToken = "TOKEN";

	/**
	 * These type strings are written into the type element and are matched exactly in endElement
	 * to pick which service class to create.
	 */
	private static final String kOAuthToken = "OAUTHV2";

	private static final String kBasicToken = "BASIC";

	private static final String kOAuthV1Token = "OAUTHV1";

	/**
	 * Holds the name of the source service that a written definition was compared against; the
	 * reader maps one legacy name to its current form.
	 */
	private static final String kCreatedFrom = "created_from";

	private static final String kServiceName = "service_name";

	/**
	 * Used for every decryption of client IDs and secrets during a parse; null is passed straight
	 * on to the decryption helpers.
	 */
	private final IFMEEncryptionKeyAccessor keyAccessor_;

	// lists needed to parse a webservice from an xml file
	private List<String> priorClientIDs_;

	/**
	 * Decrypted secrets, collected in document order so index i matches priorClientIDs_ and
	 * priorClientStates_ at the same index.
	 */
	private List<String> priorClientSecrets_;

	/**
	 * Integer states parallel to the ID and secret lists; all three are created fresh in
	 * startDocument.
	 */
	private List<Integer> priorClientStates_;

	/**
	 * Text gathered for the element being read. It is cleared at every start and end tag, so only
	 * text after the last tag boundary is kept.
	 */
	private final StringBuilder curText_;

	/**
	 * True only between the start and end of the webservice element; characters outside that root
	 * are dropped.
	 */
	private boolean parsingWebService_;

	/**
	 * The service being filled in. Most branches of endElement call methods on it without a null
	 * check, so it must be set before any field element is reached.
	 */
	private FMEWebService service_;

	/**
	 * One-slot memory shared by expiry_type and the three header key elements; a value element
	 * consumes it and resets it to null.
	 */
	private String lastFieldVal_;

	/**
	 * Parses an XML String to generate an FMEWebService object.
	 *
	 * @param xml input XML String of a web service.
	 * @param baseWs the base web service.
	 * @param keyAccessor the encryption key accessor for access to the decryption key.
	 * @return an FMEWebService based on the input XML String.
	 * @throws FMEWebServiceException if the string cannot be parsed into a web service for any reason.
	 */
	public static FMEWebService parseWebService(final String xml, final IFMEWebService baseWs,
			final IFMEEncryptionKeyAccessor keyAccessor) throws FMEWebServiceException
	{
		// Closes the reader once parsing ends, whether by return or by exception.
		try (final StringReader sr = new StringReader(xml))
		{
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill in localName, which startElement and
			// endElement switch on.
			spf.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Parameter entities are disabled as well, so no external parameter entity is fetched
			// during the parse.
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This is a Xerces-specific feature name; a parser that does not recognise it makes
			// setFeature throw, and that exception is wrapped like any other parse failure.
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser saxParser = spf.newSAXParser();
			final XMLReader xmlReader = saxParser.getXMLReader();
			// A new handler is made for each call, so the per-parse state (lists, text buffer,
			// service) is never shared between parses.
			final FMEWebServiceParser contentHandler = new FMEWebServiceParser(keyAccessor);
			// The cast requires the base service to be an FMEWebService or null. With a non-null
			// base, the type element is ignored and fields are written into that same object.
			contentHandler.setWebService((FMEWebService) baseWs);
			xmlReader.setContentHandler(contentHandler);
			// Drives startDocument, startElement, characters, endElement and endDocument in
			// document order; all filling of the service happens inside this call.
			xmlReader.parse(new InputSource(sr));
			// Returns null when no base was given and the type text matched none of the four known
			// types.
			return contentHandler.getWebService();
		}
		catch (final SAXException | ParserConfigurationException | IOException ex)
		{
			// Every checked failure is wrapped under one message number, including SAXExceptions
			// that endElement raised around decryption errors.
			throw new FMEWebServiceException(ex, 929027, ex.getMessage());
		}
	}

	/**
	 * Private: instances exist only inside parseWebService. The prior client lists stay null until
	 * startDocument runs.
	 */
	private FMEWebServiceParser(final IFMEEncryptionKeyAccessor keyAccessor)
	{
		keyAccessor_ = keyAccessor;
		curText_ = new StringBuilder();
	}

	@Override
	public void setDocumentLocator(final Locator locator)
	{
		// unused
	}

	/**
	 * A fresh set of lists per document means prior clients from the base service are replaced,
	 * not merged, when the document supplies all three kinds.
	 */
	@Override
	public void startDocument()
	{ // initialize all the lists to be populated.
		priorClientIDs_ = new ArrayList<>();
		priorClientSecrets_ = new ArrayList<>();
		priorClientStates_ = new ArrayList<>();
	}

	@Override
	public void endDocument()
	{
		// Requires each of the three lists to be non-empty, but not equal in length. A document
		// with ids and secrets but no states leaves the base service's prior clients unchanged.
		if (service_ instanceof FMEOAuthV2WebService && !priorClientIDs_.isEmpty() && !priorClientSecrets_.isEmpty()
				&& !priorClientStates_.isEmpty())
		{ // everything has been populated, set it in the web service.
			// we set it in the web service at the end so that incomplete prior client data is ignored.
			((FMEOAuthV2WebService) service_).setPriorClientIDs(priorClientIDs_);
			((FMEOAuthV2WebService) service_).setPriorClientSecrets(priorClientSecrets_);
			((FMEOAuthV2WebService) service_).setPriorClientStates(priorClientStates_);
		}
	}

	@Override
	public void startPrefixMapping(final String prefix, final String uri)
	{
		// don't need to do anything here
	}

	@Override
	public void endPrefixMapping(final String prefix)
	{
		// don't need to do anything here
	}

	/**
	 * Only three element names need work at the start tag; all field values are handled at the end
	 * tag, once their text is complete.
	 */
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts)
	{
		// Clearing here drops any text a parent element had before this child, so only leaf
		// elements deliver useful text to endElement.
		curText_.setLength(0);
		switch (localName)
		{
			case kWebService:
				// Turns on text collection in characters for everything nested in the root.
				parsingWebService_ = true;
				break;
			// Resets the connection parameters so the gui_line elements that follow replace the
			// base service's list instead of adding to it. The cast assumes service_ is already a
			// token service.
			case kNCGUIFields:
				( (FMETokenService) service_).clearConnectionParameters();
				break;
			// A new empty map replaces the access token headers, so only the nc_header_key and
			// nc_header_val pairs inside this group remain.
			case kNCHeaderFields:
				( (FMETokenService) service_).setAccessTokenHeaders(new HashMap<String, String>());
				break;
			default:
				break;
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException
	{
		// The text is copied and the buffer cleared before dispatch, so text after this end tag
		// starts fresh for the parent element.
		final String elementVal = curText_.toString();
		curText_.setLength(0);
		// Closing the root stops text collection; whitespace after it is no longer added to the
		// buffer.
		if (localName.equals(kWebService))
		{
			parsingWebService_ = false;
		}
		else if (localName.equals(kType) && service_ == null)
		{ // create the correct service type
			// Reached only when no base service was supplied. An unknown type string leaves
			// service_ null, and the next field element that calls a method on it fails.
			switch (elementVal)
			{
				case kBasicToken:
					service_ = new FMEBasicService();
					break;
				case kOAuthToken:
					service_ = new FMEOAuthV2WebService();
					break;
				case kTokenToken:
					service_ = new FMETokenService();
					break;
				case kOAuthV1Token:
					service_ = new FMEOAuthV1WebService();
					break;
				default:
					break;
			}
		}
		else if (localName.equals(kDescription))
		{
			// The four description setters take the text as given, including an empty string when
			// the element has no text.
			service_.setDescription(elementVal);
		}
		else if (localName.equals(kMarkdownDescription))
		{
			service_.setMarkdownDescription(elementVal);
		}
		else if (localName.equals(kConnDesc))
		{
			service_.setConnectionDescription(elementVal);
		}
		else if (localName.equals(kMarkdownConnDesc))
		{
			service_.setMarkdownConnectionDescription(elementVal);
		}
		else if (localName.equals(kVersionKey))
		{ // a version that isn't a number is ignored
			// The version setter is called only when the text parses as an int; for example "3"
			// sets 3 while "" or "3.0" leaves the prior version.
			try
			{
				service_.setVersion(Integer.parseInt(elementVal));
			}
			catch (final NumberFormatException e)
			{
			}
		}
		else if (localName.equals(kServiceName))
		{
			// Sets the service name from service_name, which the writer always emits.
			service_.setName(elementVal);
		}
		else if (localName.equals(kCreatedFrom))
		{  // map the old Google service name to the current one
			// The exact legacy string is swapped for its current name; any other text, including
			// an empty one, is stored unchanged.
			if (elementVal.equals("Google Spreadsheets"))
			{
				service_.setSourceWebServiceName("Google Sheets");
			}
			else
			{
				service_.setSourceWebServiceName(elementVal);
			}

		}
		else if (localName.equals(kHelpURL))
		{
			// Stores the help URL as read; the writer emits it only when it differs from the
			// source.
			service_.setHelpURL(elementVal);
		}
		else if (localName.equals(kVerifySslCertDefault))
		{
			// Only the exact text "yes" gives true; the empty element the writer uses for false
			// gives false.
			service_.setVerifySslCertDefault(elementVal.equals("yes"));
		}
		else if (localName.equals(kClientID))
		{
			// The client ID is first passed to the AES decryptor; if that throws, the raw text is
			// stored. This lets both encrypted and plain IDs be read. Other service types ignore
			// this element.
			if (service_ instanceof FMEOAuthV2WebService)
			{ // if value isn't encrypted it could exception, catch and
				// set elementVal
				try
				{
					((FMEOAuthV2WebService) service_).setClientID(FMENamedConnectionUtils.AESdecryptData(elementVal, keyAccessor_));
				}
				catch (final FMEWebServiceException ex)
				{
					((FMEOAuthV2WebService) service_).setClientID(elementVal);
				}

			}
			else if (service_ instanceof FMEOAuthV1WebService)
			{
				// For OAuth 1 services the client_id element holds the consumer key and uses the
				// same decrypt-or-keep-raw fallback.
				try
				{
					((FMEOAuthV1WebService) service_)
							.setConsumerKey(FMENamedConnectionUtils.AESdecryptData(elementVal, keyAccessor_));
				}
				catch (final FMEWebServiceException e)
				{
					((FMEOAuthV1WebService) service_).setConsumerKey(elementVal);
				}
			}
		}
		else if (localName.equals(kClientSecret))
		{
			// Unlike the client ID, a secret that looks encrypted but fails to decrypt aborts the
			// parse. decryptData throws in that case, and the error is logged and rethrown as a
			// SAXException.
			try
			{
				// the secret may be stored encrypted or in plain text
				final String data = decryptData(elementVal);
				if (service_ instanceof FMEOAuthV2WebService)
				{
					( (FMEOAuthV2WebService) service_).setClientSecret(data);
				}
				else if (service_ instanceof FMEOAuthV1WebService)
				{
					( (FMEOAuthV1WebService) service_).setConsumerSecret(data);
				}
			}
			catch (final FMEWebServiceException wEx)
			{
				// Logged before rethrowing so the message number survives even though
				// parseWebService wraps it under its own number.
				FMENamedConnectionEnv.getNamedConnectionEnv().logInform(wEx.getMessageNumber(), wEx.getMessage());
				throw new SAXException(wEx);
			}
		}
		else if (localName.equals(kPriorClientId))
		{ // prior client ids are stored without encryption
			// Stored as read; decryptData is not called on ids, only on secrets.
			priorClientIDs_.add(elementVal);
		}
		else if (localName.equals(kPriorClientSecret))
		{
			// Goes through the same decrypt path as the main secret, so plain-text prior secrets
			// are accepted and a secret that looks encrypted but cannot be decrypted ends the
			// parse.
			try
			{
				final String data = decryptData(elementVal);
				priorClientSecrets_.add(data);
			}
			catch (final FMEWebServiceException wEx)
			{
				FMENamedConnectionEnv.getNamedConnectionEnv().logInform(wEx.getMessageNumber(), wEx.getMessage());
				throw new SAXException(wEx);
			}
		}
		else if (localName.equals(kPriorClientState))
		{ // integer values
			// Unlike the version element, a non-numeric state is not caught here, so
			// NumberFormatException ends the parse.
			priorClientStates_.add(Integer.parseInt(elementVal));
		}
		else if (localName.equals(kClientSecretRequired))
		{
			// Only OAuth 2 services keep this flag; for other types the element is skipped.
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setClientSecretRequired(elementVal.equals("yes"));
			}
		}
		else if (localName.equals(kAuthCodeForTokenURL))
		{
			( (FMEOAuthV2WebService) service_).setAuthCodeForTokenURL(elementVal);
		}
		else if (localName.equals(kAuthURL))
		{
			// For OAuth 2 this assignment also clears any scope appended earlier, so
			// authorization_url must come before scope in the document.
			if (service_ instanceof FMEOAuthV2WebService)
			{ // scope may not be parsed yet
				( (FMEOAuthV2WebService) service_).setAuthorizationURL(elementVal);
			}
			else if (service_ instanceof FMEOAuthV1WebService)
			{
				( (FMEOAuthV1WebService) service_).setAuthorizationURL(elementVal);
			}
		}
		else if (localName.equals(kUserAgent))
		{
			// Only OAuth 2 services keep a user agent; for other types the element is skipped.
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setUserAgent(elementVal);
			}
		}
		else if (localName.equals(kAPITokenKeyItemName))
		{
			// The FMEOAuthV2WebService test comes first, so that branch is taken even if the class
			// is also an FMETokenService.
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setApiTokenItemName(elementVal);
			}
			else if (service_ instanceof FMETokenService)
			{
				( (FMETokenService) service_).setApiTokenItemName(elementVal);
			}
		}
		else if (localName.equals(kScope))
		{ // a non-empty scope is appended to the authorization URL
			// An empty scope changes nothing. Otherwise "&scope=" plus the text is appended to the
			// current authorization URL; for example AUTH?client=1 with scope read becomes
			// AUTH?client=1&scope=read. The writer never emits scope, since the scope is already
			// part of the stored URL.
			if (!elementVal.isEmpty())
			{ // need to update the authorization URL with string retrieved from kAuthURL
				String authUrl = ((FMEOAuthV2WebService) service_).getAuthorizationURL();
				authUrl += "&scope=" + elementVal;
				( (FMEOAuthV2WebService) service_).setAuthorizationURL(authUrl);
			}
		}
		else if (localName.equals(kRedirectURI))
		{
			// OAuth 1 has no redirect URI; the same element holds its callback URL.
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setRedirectURI(elementVal);
			}
			else if (service_ instanceof FMEOAuthV1WebService)
			{
				( (FMEOAuthV1WebService) service_).setCallbackURL(elementVal);
			}
		}
		else if (localName.equals(kTokenRefreshRequestFormat))
		{
			// Token services share this element name with OAuth 2, so any service that is not
			// OAuth 2 is routed to the token service setter.
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setTokenRefreshRequestFormat(elementVal);
			}
			else
			{
				( (FMETokenService) service_).setAccessTokenRequestFormat(elementVal);
			}
		}
		else if (localName.equals(kTokenRefreshURL))
		{ // OAuth - set the auth code for token URL to the token refresh URL if it's empty
			// The refresh URL doubles as the auth-code exchange URL when none has been set. A
			// later auth_code_for_token element still overrides it, which is the order the writer
			// uses.
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setTokenRefreshURL(elementVal);
				if ( ( (FMEOAuthV2WebService) service_).getAuthCodeForTokenURL().isEmpty())
				{
					( (FMEOAuthV2WebService) service_).setAuthCodeForTokenURL(elementVal);
				}
			}
			else if (service_ instanceof FMETokenService)
			{
				( (FMETokenService) service_).setAccessTokenURL(elementVal);
			}
			else if (service_ instanceof FMEOAuthV1WebService)
			{
				( (FMEOAuthV1WebService) service_).setAccessTokenURL(elementVal);
			}
		}
		else if (localName.equals(kAccessTokenFormat))
		{
			( (FMETokenService) service_).setAccessTokenResponseFormat(elementVal);
		}
		else if (localName.equals(kExpiryTokenObjectKey))
		{
			( (FMETokenService) service_).setExpiryTimeResponseFormat(elementVal);
		}
		else if (localName.equals(kAuthorizationHeaderFormat))
		{
			( (FMETokenService) service_).setAuthorizationHeaderFormat(elementVal);
		}
		else if (localName.equals(kGUILine))
		{ // parsed this as the key
			( (FMETokenService) service_).addConnectionParameter(elementVal, "");
		}
		else if (localName.equals(kExpiryType))
		{ // remember the expiry type until the expiry format is parsed
			// Held until expiry_format arrives, because the format setter takes the type and the
			// format together.
			lastFieldVal_ = elementVal;
		}
		else if (localName.equals(kExpiryFormat))
		{
			// Maps the remembered type text to a time type: "1" gives FME_TIMEDATE, "2" gives
			// FME_TIMESTAMP, and anything else, including no preceding expiry_type, gives
			// FME_TIMEDURATION.
			final FMETokenService tokService = (FMETokenService) service_;
			FMEWSTypes.FME_TimeType timeType = FMEWSTypes.FME_TimeType.FME_TIMEDURATION;
			if (lastFieldVal_ != null && lastFieldVal_.equals("1"))
			{
				timeType = FMEWSTypes.FME_TimeType.FME_TIMEDATE;
			}
			else if (lastFieldVal_ != null && lastFieldVal_.equals("2"))
			{
				timeType = FMEWSTypes.FME_TimeType.FME_TIMESTAMP;
			}
			tokService.setExpiryTimeFormat(timeType, elementVal);
			// Cleared so a later format without its own type falls back to FME_TIMEDURATION.
			lastFieldVal_ = null;
		}
		else if (localName.equals(kAllowBearerHeader))
		{
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setSupportHeaderAuthorization(elementVal.equals("yes"));
			}
			else if (service_ instanceof FMETokenService)
			{
				( (FMETokenService) service_).setSupportHeaderAuthorization(elementVal.equals("yes"));
			}
		}
		else if (localName.equals(kAllowQueryString))
		{
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setSupportQueryStringAuthorization(elementVal.equals("yes"));
			}
			else if (service_ instanceof FMETokenService)
			{
				( (FMETokenService) service_).setSupportQueryStringAuthorization(elementVal.equals("yes"));
			}
		}
		else if (localName.equals(kPKCECodeChallengeMethod))
		{
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setPKCECodeChallengeMethod(elementVal);
			}
		}
		else if (localName.equals(kPKCECodeVerifierLength))
		{
			if (service_ instanceof FMEOAuthV2WebService)
			{
				( (FMEOAuthV2WebService) service_).setPKCECodeVerifierLength(Integer.parseInt(elementVal));
			}
		}
		else if (localName.equals(kAuthType))
		{
			// Non-numeric text throws NumberFormatException. A number that matches none of the
			// four methods leaves the current method unchanged.
			final int authMethodValue = Integer.parseInt(elementVal);
			if (authMethodValue == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC.value())
			{
				( (FMEBasicService) service_).setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC);
			}
			else if (authMethodValue == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST.value())
			{
				( (FMEBasicService) service_).setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST);
			}
			else if (authMethodValue == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM.value())
			{
				( (FMEBasicService) service_).setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM);
			}
			else if (authMethodValue == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE.value())
			{
				( (FMEBasicService) service_).setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE);
			}
		}
		else if (localName.equals(kNCHeaderKey))
		{
			// Remembered until the matching nc_header_val. A value element arriving with nothing
			// stored falls through every branch and is ignored.
			lastFieldVal_ = elementVal;
		}
		else if (localName.equals(kNCHeaderVal) && lastFieldVal_ != null)
		{
			( (FMETokenService) service_).addAccessTokenHeader(lastFieldVal_, elementVal);
			// Cleared so each value pairs only with the key just before it. For example, key A,
			// val 1, val 2 stores only A=1.
			lastFieldVal_ = null;
		}
		else if (localName.equals(kRequestTokenURL))
		{
			( (FMEOAuthV1WebService) service_).setRequestTokenURL(elementVal);
		}
		else if (localName.equals(kNCAuthCodeHeaderKey))
		{
			// Uses the same slot as the other key elements, so a key left without a value would be
			// paired with the next value element of any of the three kinds.
			lastFieldVal_ = elementVal;
		}
		else if (localName.equals(kNCAuthCodeHeaderVal) && lastFieldVal_ != null)
		{
			( (FMEOAuthV2WebService) service_).addAuthCodeHeader(lastFieldVal_, elementVal);
			// Adds a header to the auth-code exchange headers and frees the slot.
			lastFieldVal_ = null;
		}
		else if (localName.equals(kNCRefreshTokenHeaderKey))
		{
			// Remembered for the next nc_refreshtoken_header_val, as with the other header keys.
			lastFieldVal_ = elementVal;
		}
		else if (localName.equals(kNCRefreshTokenHeaderVal) && lastFieldVal_ != null)
		{
			( (FMEOAuthV2WebService) service_).addTokenRefreshHeader(lastFieldVal_, elementVal);
			// Adds a header to the token refresh headers and frees the slot for the next key.
			lastFieldVal_ = null;
		}
		else if (localName.equals(kAuthCodeTokenRequestFormat) && service_ instanceof FMEOAuthV2WebService)
		{
			( (FMEOAuthV2WebService) service_).setAuthCodeForTokenRequestFormat(elementVal);
		}
	}

	/**
	 * SAX may split one element's text across several calls, so the pieces are appended and read
	 * only at the end tag.
	 */
	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException
	{
		if (parsingWebService_)
		{
			// Text outside the webservice root never reaches the buffer.
			curText_.append(new String(ch, start, length));
		}
	}

	// for whitespace, unused so empty method.
	@Override
	public void ignorableWhitespace(final char[] ch, final int start, final int length)
	{
	}

	// no PI's so far, unused method.
	@Override
	public void processingInstruction(final String target, final String data)
	{
	}

	// nothing is skipped, unused method.
	@Override
	public void skippedEntity(final String name)
	{
	}

	/**
	 * Must be called before parsing; parseWebService calls it with the base service, possibly
	 * null.
	 */
	public void setWebService(final FMEWebService ws)
	{
		service_ = ws;
	}

	/**
	 * Returns the filled service after the parse, or null if none was supplied or created.
	 */
	public FMEWebService getWebService()
	{
		return service_;
	}

	/**
	 * Accepts both encrypted and plain text. Plain text gets the "fme_encrypt:" prefix and is
	 * tried through the decryptor; if that fails, the original text is returned unchanged. Text
	 * that already looks encrypted but fails to decrypt makes the failure propagate.
	 */
	private String decryptData(final String elementVal) throws FMEWebServiceException
	{
		String data = elementVal;
		boolean manuallyAddedEncryption = false;
		// The check decides whether a decryption failure is fatal; see the rethrow below.
		if (!FMEEncryptionUtils.isEncrypted(elementVal))
		{
			data = "fme_encrypt:" + elementVal;
			manuallyAddedEncryption = true;
		}
		try
		{
			// On success, plain input comes back as whatever the decryptor yields for the prefixed
			// value.
			data = FMENamedConnectionUtils.AESdecryptData(data, keyAccessor_);
		}
		catch (final Exception ex)
		{
			// Restoring the original matters for the plain-text case, where the prefixed copy must
			// not be returned.
			data = elementVal; // set back to original
			if (!manuallyAddedEncryption)
			{ // the value looked encrypted but could not be decrypted.
				// Precise rethrow: only the checked FMEWebServiceException or unchecked exceptions
				// can reach here, matching the method's throws clause.
				throw ex;
			}
		}
		return data;
	}

	/**
	 * When sensitive data is excluded, every credential is replaced by the same placeholder string
	 * instead of being encrypted.
	 */
	private static String encryptData(final String data, final IFMEEncryptionKeyAccessor keyAccessor,
			final boolean includeSensitiveData) throws FMEWebServiceException
	{
		if (includeSensitiveData)
		{
			return FMENamedConnectionUtils.AESencryptData(data, keyAccessor);
		}
		return FMENamedConnectionUtils.kPlaceHolderString;
	}

	/**
	 * Writes key and value elements as alternating siblings inside one group element, not nested
	 * pairs; for example {A=1, B=2} gives key A, val 1, key B, val 2. The reader pairs them by
	 * this order. Returns null for an empty map so callers can skip the group.
	 */
	private static Element writeStringMap(final Map<String, String> mapData, final Document xmlDoc, final String grpName,
			final String keyName, final String keyValName)
	{
		if (mapData.size() == 0)
		{
			return null;
		}
		final Element elem = xmlDoc.createElement(grpName);
		// Entry order follows the map's own iteration order.
		for (final Map.Entry<String, String> entry : mapData.entrySet())
		{
			final Element keyElem = xmlDoc.createElement(keyName);
			keyElem.setTextContent(entry.getKey());
			elem.appendChild(keyElem);
			final Element valElem = xmlDoc.createElement(keyValName);
			valElem.setTextContent(entry.getValue());
			elem.appendChild(valElem);
		}
		return elem;
	}

	private static List<Element> writePriorClients(final Document xmlDoc, final List<String> ids,
			final List<String> secrets, final List<Integer> states)
	{
		final List<Element> priorClientElements = new ArrayList<>();
		// Stops at the shortest list; for example 3 ids, 2 secrets and 3 states give 2
		// prior_client elements.
		for (int i = 0; i < ids.size() && i < secrets.size() && i < states.size(); i++)
		{
			final Element priorClientElement = xmlDoc.createElement(kPriorClient);
			final Element idElement = xmlDoc.createElement(kPriorClientId);
			idElement.setTextContent(ids.get(i));
			final Element secretElement = xmlDoc.createElement(kPriorClientSecret);
			secretElement.setTextContent(secrets.get(i));
			final Element stateElement = xmlDoc.createElement(kPriorClientState);
			// Written with Integer.toString, which the reader parses back with Integer.parseInt.
			stateElement.setTextContent(states.get(i).toString());
			priorClientElement.appendChild(idElement);
			priorClientElement.appendChild(secretElement);
			priorClientElement.appendChild(stateElement);
			priorClientElements.add(priorClientElement);
		}
		return priorClientElements;
	}

	/**
	 * Generates the XML for an FMEWebService.
	 *
	 * @param ws the service to convert to an XML String.
	 * @param srcWebService the base web service to use in determining whether a property should be included in the
	 * XML.
	 * @param keyAccessor the encryption key accessor.
	 * @param validateEncryption boolean for whether to throw an exception if the passwords in the web service are already encrypted
	 * but they are encrypted with a different key
	 * @param includeSensitiveData boolean for whether to include sensitive data in the XML
	 * @return the XML string.
	 * @throws FMEWebServiceException if there is a problem with the passwords or the service cannot
	 * be converted for some reason.
	 */
	public static String generateWebServiceXml(final IFMEWebService ws, final IFMEWebService srcWebService,
			final IFMEEncryptionKeyAccessor keyAccessor, final boolean validateEncryption,
			final boolean includeSensitiveData) throws FMEWebServiceException
	{
		// The DocumentBuilderFactory is used only to create an empty document.
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			final DocumentBuilder db = dbf.newDocumentBuilder();
			// The tree is webservice, then authentication, then one child element per written
			// property.
			final Document xmlDoc = db.newDocument(); // root header
			final Element rootEle = xmlDoc.createElement(kWebService);
			xmlDoc.appendChild(rootEle); // authentication
			final Element authElem = xmlDoc.createElement(kAuthentication);
			rootEle.appendChild(authElem); // type
			final Element typeElem = xmlDoc.createElement(kType);
			// Any class that is none of the first three is labelled TOKEN here. If it is not an
			// FMETokenService either, the type branches below throw before the XML is returned.
			if (ws instanceof FMEBasicService)
			{
				typeElem.setTextContent(kBasicToken);
			}
			else if (ws instanceof FMEOAuthV2WebService)
			{
				typeElem.setTextContent(kOAuthToken);
			}
			else if (ws instanceof FMEOAuthV1WebService)
			{
				typeElem.setTextContent(kOAuthV1Token);
			}
			else
			{
				typeElem.setTextContent(kTokenToken);
			}
			authElem.appendChild(typeElem);
			// namealias
			final Element nameElem = xmlDoc.createElement(kServiceName);
			// Name and version are always written, whatever the source service holds.
			nameElem.setTextContent(ws.getName());
			authElem.appendChild(nameElem); // version
			final Element versionElem = xmlDoc.createElement(kVersionKey);
			versionElem.setTextContent(String.valueOf(ws.getVersion()));
			authElem.appendChild(versionElem);
			String strVal = ws.getHelpURL();
			// The pattern below repeats for each property: with no source every value is written,
			// otherwise only values that differ from the source. The reader then keeps the base
			// service's value for anything left out.
			if (srcWebService == null || !srcWebService.getHelpURL().equals(strVal))
			{
				final Element anElement = xmlDoc.createElement(kHelpURL);
				anElement.setTextContent(strVal);
				authElem.appendChild(anElement);
			}
			boolean verifySslCertDefault = ws.getVerifySslCertDefault();
			if (srcWebService == null || verifySslCertDefault != srcWebService.getVerifySslCertDefault())
			{
				final Element verifySslCertDefaultElem = xmlDoc.createElement(kVerifySslCertDefault);
				// False is written as an empty element, which the reader reads back as false.
				if (verifySslCertDefault)
				{
					verifySslCertDefaultElem.setTextContent("yes");
				}
				authElem.appendChild(verifySslCertDefaultElem);
			}
			strVal = ws.getDescription();
			if (srcWebService == null || !srcWebService.getDescription().equals(strVal))
			{
				final Element anElement = xmlDoc.createElement(kDescription);
				anElement.setTextContent(strVal);
				authElem.appendChild(anElement);
			}
			strVal = ws.getMarkdownDescription();
			if (srcWebService == null || !srcWebService.getMarkdownDescription().equals(strVal))
			{
				final Element mdSetupInsElem = xmlDoc.createElement(kMarkdownDescription);
				mdSetupInsElem.setTextContent(strVal);
				authElem.appendChild(mdSetupInsElem);
			}
			strVal = ws.getConnectionDescription();
			if (srcWebService == null || !srcWebService.getConnectionDescription().equals(strVal))
			{
				final Element connDescElem = xmlDoc.createElement(kConnDesc);
				connDescElem.setTextContent(strVal);
				authElem.appendChild(connDescElem);
			}
			strVal = ws.getMarkdownConnectionDescription();
			if (srcWebService == null || !srcWebService.getMarkdownConnectionDescription().equals(strVal))
			{
				final Element mdConnDescElem = xmlDoc.createElement(kMarkdownConnDesc);
				mdConnDescElem.setTextContent(strVal);
				authElem.appendChild(mdConnDescElem);
			} // record the name of the source web service
			// Written whenever a source exists, so a parse can record which service the definition
			// came from.
			if (srcWebService != null)
			{
				final Element elem = xmlDoc.createElement(kCreatedFrom);
				elem.setTextContent(srcWebService.getName());
				authElem.appendChild(elem);
			}
			// encode the authtype
			if (ws instanceof FMEBasicService)
			{
				// The source is cast to FMEBasicService, so a source of a different class than ws
				// fails with a ClassCastException.
				final FMEWSTypes.FMEHTTPAuthMethod authMethod = ( (FMEBasicService) ws).getAuthenticationMethod();
				if (srcWebService == null || authMethod != ( (FMEBasicService) srcWebService).getAuthenticationMethod())
				{
					final Element anElement = xmlDoc.createElement(kAuthType);
					anElement.setTextContent(String.valueOf(authMethod.value()));
					authElem.appendChild(anElement);
				}
			}
			else
				// clientID and secret has been split to subclasses, type check per class
				// not generic enough
				if (ws instanceof FMEOAuthV2WebService)
				{
					// oauthSrc stays null without a source; every later check tests srcWebService
					// first, so it is not dereferenced then.
					final FMEOAuthV2WebService oauthWs = (FMEOAuthV2WebService) ws;
					FMEOAuthV2WebService oauthSrc = null;
					if (srcWebService != null)
					{
						oauthSrc = (FMEOAuthV2WebService) srcWebService;
					}
					strVal = oauthWs.getClientID();
					if (srcWebService == null || !oauthSrc.getClientID().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kClientID);
						// The client ID is compared in plain form, then encrypted or replaced by
						// the placeholder before writing.
						anElement.setTextContent(encryptData(strVal, keyAccessor, includeSensitiveData));
						authElem.appendChild(anElement);
					} // secret isn't required.
					// The decoded form is compared, so a secret re-encrypted with a new ciphertext
					// but the same value is not written again.
					strVal = oauthWs.getClientSecretDecoded();
					if (srcWebService == null || !oauthSrc.getClientSecretDecoded().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kClientSecret);
						// encrypted with a different key: don't re-encrypt, throw instead
						if (validateEncryption && FMEEncryptionUtils.isEncrypted(strVal)
								&& !FMEEncryptionUtils.AESalreadyEncryptedWithKey(strVal, keyAccessor))
						{
							// With validation on, a secret that is already encrypted under a key
							// other than keyAccessor's stops generation instead of being wrapped
							// again.
							throw new FMEWebServiceException(930962);
						}
						// Written through encryptData, so only ciphertext or the placeholder
						// appears, never the plain secret.
						anElement.setTextContent(encryptData(strVal, keyAccessor, includeSensitiveData));
						authElem.appendChild(anElement);
					}
					strVal = oauthWs.getTokenRefreshRequestFormat();
					if (srcWebService == null || !oauthSrc.getTokenRefreshRequestFormat().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kTokenRefreshRequestFormat);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
					strVal = oauthWs.getTokenRefreshURL();
					if (srcWebService == null || !oauthSrc.getTokenRefreshURL().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kTokenRefreshURL);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
					strVal = oauthWs.getAuthCodeForTokenURL();
					if (srcWebService == null || !oauthSrc.getAuthCodeForTokenURL().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kAuthCodeForTokenURL);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
					strVal = oauthWs.getAuthorizationURL();
					if (srcWebService == null || !oauthSrc.getAuthorizationURL().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kAuthURL);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
					strVal = oauthWs.getUserAgent();
					if (srcWebService == null || !oauthSrc.getUserAgent().equals(strVal))
					{
						final Element userAgentElem = xmlDoc.createElement(kUserAgent);
						userAgentElem.setTextContent(strVal);
						authElem.appendChild(userAgentElem);
					}
					strVal = oauthWs.getApiTokenItemName();
					if (srcWebService == null || !oauthSrc.getApiTokenItemName().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kAPITokenKeyItemName);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
					strVal = oauthWs.getRedirectURI();
					if (srcWebService == null || !oauthSrc.getRedirectURI().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kRedirectURI);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
					// Both flags below use the reader's convention: "yes" for true, an empty
					// element for false.
					boolean boolVal = oauthWs.supportHeaderAuthorization();
					if (srcWebService == null || oauthSrc.supportHeaderAuthorization() != boolVal)
					{
						final Element anElement = xmlDoc.createElement(kAllowBearerHeader);
						if (boolVal)
						{
							anElement.setTextContent("yes");
						}
						authElem.appendChild(anElement);
					}
					boolVal = oauthWs.supportQueryStringAuthorization();
					if (srcWebService == null || oauthSrc.supportQueryStringAuthorization() != boolVal)
					{
						final Element anElement = xmlDoc.createElement(kAllowQueryString);
						if (boolVal)
						{
							anElement.setTextContent("yes");
						}
						authElem.appendChild(anElement);
					}
					// Same "yes" or empty convention as the other boolean flags.
					boolVal = oauthWs.clientSecretRequired();
					if (srcWebService == null || oauthSrc.clientSecretRequired() != boolVal)
					{
						final Element clientSecretRequiredElem = xmlDoc.createElement(kClientSecretRequired);
						if (boolVal)
						{
							clientSecretRequiredElem.setTextContent("yes");
						}
						authElem.appendChild(clientSecretRequiredElem);
					}
					// now write headers, when their URL or the headers themselves differ from the source
					if (srcWebService == null || !oauthWs.getAuthCodeForTokenURL().equals(oauthSrc.getAuthCodeForTokenURL())
							|| !oauthWs.getAuthCodeForTokenHeaders().equals(oauthSrc.getAuthCodeForTokenHeaders()))
					{
						// The headers are written when the exchange URL or the header map differs,
						// because the reader replaces headers only through these groups.
						final Element hdrs = writeStringMap(oauthWs.getAuthCodeForTokenHeaders(), xmlDoc,
								kNCAuthCodeHeaderFields, kNCAuthCodeHeaderKey, kNCAuthCodeHeaderVal);
						// A null result means the map was empty, so no group element is added.
						if (hdrs != null)
						{ // not null means >0
							authElem.appendChild(hdrs);
						}
					}
					// Same rule for the refresh headers, keyed on the refresh URL or the header
					// map differing.
					if (srcWebService == null || !oauthWs.getTokenRefreshURL().equals(oauthSrc.getTokenRefreshURL())
							|| !oauthWs.getTokenRefreshHeaders().equals(oauthSrc.getTokenRefreshHeaders()))
					{
						// Refresh headers use their own group and key and value element names,
						// which the reader routes to addTokenRefreshHeader.
						final Element hdrs = writeStringMap(oauthWs.getTokenRefreshHeaders(), xmlDoc,
								kNCRefreshTokenHeaderFields, kNCRefreshTokenHeaderKey, kNCRefreshTokenHeaderVal);
						if (hdrs != null)
						{ // not null means >0
							authElem.appendChild(hdrs);
						}
					}
					// Created up front but appended to the tree only in the branches below that
					// write prior clients.
					final Element priorClientsElement = xmlDoc.createElement(kPriorClients);
					// now write prior clients.
					final List<String> priorClientIds = oauthWs.getPriorClientIDs();
					final List<String> priorClientSecrets = new ArrayList<>();
					// Each plain-text prior secret is checked and then encrypted or replaced by
					// the placeholder, matching the main secret.
					for (final String priorClientSecret : oauthWs.getPlaintextPriorClientSecrets())
					{
						if (validateEncryption && FMEEncryptionUtils.isEncrypted(priorClientSecret)
								&& !FMEEncryptionUtils.AESalreadyEncryptedWithKey(priorClientSecret, keyAccessor))
						{
							// Same error as the main secret when a prior secret is encrypted under
							// another key.
							throw new FMEWebServiceException(930962);
						}
						priorClientSecrets.add(encryptData(priorClientSecret, keyAccessor, includeSensitiveData));
					}
					final List<Integer> priorClientStates = oauthWs.getPriorClientStates();
					if (srcWebService != null)
					{
						// The source's prior secrets go through the same validation and encryption
						// so both sides are built the same way.
						final List<String> srcPriorClientIds = oauthSrc.getPriorClientIDs();
						final List<String> srcPriorClientSecrets = new ArrayList<>();
						for (final String srcPriorClientSecret : oauthSrc.getPlaintextPriorClientSecrets())
						{
							if (validateEncryption && FMEEncryptionUtils.isEncrypted(srcPriorClientSecret)
									&& !FMEEncryptionUtils.AESalreadyEncryptedWithKey(srcPriorClientSecret, keyAccessor))
							{
								throw new FMEWebServiceException(930962);
							}
							srcPriorClientSecrets
									.add(encryptData(srcPriorClientSecret, keyAccessor, includeSensitiveData));
						}
						final List<Integer> srcPriorClientStates = oauthSrc.getPriorClientStates();
						if (priorClientIds != srcPriorClientIds && priorClientSecrets != srcPriorClientSecrets
								&& priorClientStates != srcPriorClientStates)
						{
							// The lists are zipped by index; a shorter list limits how many prior
							// clients are written.
							final List<Element> priorClientElements = writePriorClients(xmlDoc, priorClientIds,
									priorClientSecrets, priorClientStates);
							for (final Element priorClientElement : priorClientElements)
							{
								priorClientsElement.appendChild(priorClientElement);
							}
							authElem.appendChild(priorClientsElement);
						}
					}
					else
					{
						// With no source, the prior_clients group is always added, even when it
						// ends up with no children.
						final List<Element> priorClientElements = writePriorClients(xmlDoc, priorClientIds,
								priorClientSecrets, priorClientStates);
						for (final Element priorClientElement : priorClientElements)
						{
							priorClientsElement.appendChild(priorClientElement);
						}
						authElem.appendChild(priorClientsElement);
					}
					// PKCE settings are written under the same source-difference rule; the reader
					// parses the verifier length as an int.
					strVal = oauthWs.getPKCECodeChallengeMethod();
					if (srcWebService == null || !oauthSrc.getPKCECodeChallengeMethod().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kPKCECodeChallengeMethod);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
					int inValue = oauthWs.getPKCECodeVerifierLength();
					if (srcWebService == null || oauthSrc.getPKCECodeVerifierLength() != inValue)
					{
						final Element anElement = xmlDoc.createElement(kPKCECodeVerifierLength);
						anElement.setTextContent(String.valueOf(inValue));
						authElem.appendChild(anElement);
					}
					// This format is read back only for OAuth 2 services, as the reader's last
					// branch requires.
					strVal = oauthWs.getAuthCodeForTokenRequestFormat();
					if (srcWebService == null || !oauthSrc.getAuthCodeForTokenRequestFormat().equals(strVal))
					{
						final Element anElement = xmlDoc.createElement(kAuthCodeTokenRequestFormat);
						anElement.setTextContent(strVal);
						authElem.appendChild(anElement);
					}
				} // the else case for the token type
				else
					if (ws instanceof FMETokenService)
					{
						// tokSrc is cast the same way as the OAuth source; it stays null without a
						// source.
						final FMETokenService tokWs = (FMETokenService) ws;
						FMETokenService tokSrc = null;
						if (srcWebService != null)
						{
							tokSrc = (FMETokenService) srcWebService;
						}
						strVal = tokWs.getAccessTokenRequestFormat();
						if (srcWebService == null || !tokSrc.getAccessTokenRequestFormat().equals(strVal))
						{
							// The access token request format is stored under the element name
							// OAuth 2 uses for its refresh format; the reader's else branch sends
							// it back to the token service.
							final Element anElement = xmlDoc.createElement(kTokenRefreshRequestFormat);
							anElement.setTextContent(strVal);
							authElem.appendChild(anElement);
						}
						strVal = tokWs.getAccessTokenResponseFormat();
						if (srcWebService == null || !tokSrc.getAccessTokenResponseFormat().equals(strVal))
						{
							final Element anElement = xmlDoc.createElement(kAccessTokenFormat);
							anElement.setTextContent(strVal);
							authElem.appendChild(anElement);
						}
						strVal = tokWs.getAccessTokenURL();
						if (srcWebService == null || !tokSrc.getAccessTokenURL().equals(strVal))
						{
							// The access token URL likewise shares the access_token_url element
							// with OAuth 2 and OAuth 1.
							final Element anElement = xmlDoc.createElement(kTokenRefreshURL);
							anElement.setTextContent(strVal);
							authElem.appendChild(anElement);
						}
						strVal = tokWs.getAuthorizationHeaderFormat();
						if (srcWebService == null || !tokSrc.getAuthorizationHeaderFormat().equals(strVal))
						{
							final Element anElement = xmlDoc.createElement(kAuthorizationHeaderFormat);
							anElement.setTextContent(strVal);
							authElem.appendChild(anElement);
						}
						strVal = tokWs.getApiTokenItemName();
						if (srcWebService == null || !tokSrc.getApiTokenItemName().equals(strVal))
						{
							final Element anElement = xmlDoc.createElement(kAPITokenKeyItemName);
							anElement.setTextContent(strVal);
							authElem.appendChild(anElement);
						}
						strVal = tokWs.getExpiryTimeResponseFormat();
						if (srcWebService == null || !tokSrc.getExpiryTimeResponseFormat().equals(strVal))
						{
							final Element anElement = xmlDoc.createElement(kExpiryTokenObjectKey);
							anElement.setTextContent(strVal);
							authElem.appendChild(anElement);
						}
						// The expiry group is always written, even with no children. expiry_type
						// is nested before expiry_format so the reader knows the type when the
						// format arrives; the reader applies a type only with its format, so the
						// two are written together when either differs from the source.
						final Element expiryTimeEl = xmlDoc.createElement(kExpiryTimeFormat);
						// Appended before its children are known, so an unchanged expiry still
						// yields an empty expiry_time_format element.
						authElem.appendChild(expiryTimeEl);
						final FMEWSTypes.FME_TimeType expiryTimeType = tokWs.getExpiryTimeType();
						strVal = tokWs.getExpiryTimeFormat();
						// True when there is no source or when either the time type or the format
						// text differs, so the two are always written together.
						final boolean expiryDiffers = srcWebService == null || expiryTimeType != tokSrc.getExpiryTimeType()
								|| !tokSrc.getExpiryTimeFormat().equals(strVal);
						if (expiryDiffers)
						{
							final Element anElement = xmlDoc.createElement(kExpiryType);
							// The numeric value of the type is written; the reader maps "1" and
							// "2" to date and timestamp and any other value to duration.
							anElement.setTextContent(String.valueOf(expiryTimeType.value()));
							expiryTimeEl.appendChild(anElement);
							final Element formatElement = xmlDoc.createElement(kExpiryFormat);
							formatElement.setTextContent(strVal);
							expiryTimeEl.appendChild(formatElement);
						}
						// Same "yes" or empty convention as the OAuth 2 flags.
						boolean boolVal = tokWs.supportHeaderAuthorization();
						if (srcWebService == null || tokSrc.supportHeaderAuthorization() != boolVal)
						{
							final Element anElement = xmlDoc.createElement(kAllowBearerHeader);
							if (boolVal)
							{
								anElement.setTextContent("yes");
							}
							authElem.appendChild(anElement);
						}
						boolVal = tokWs.supportQueryStringAuthorization();
						if (srcWebService == null || tokSrc.supportQueryStringAuthorization() != boolVal)
						{
							final Element anElement = xmlDoc.createElement(kAllowQueryString);
							if (boolVal)
							{
								anElement.setTextContent("yes");
							}
							authElem.appendChild(anElement);
						} // connection parameters: one nc_gui_field with a gui_line each
						// Connection parameters are written whether or not they differ from the
						// source. On read, this group clears the list and each gui_line adds one
						// key with an empty value, so only the GUI line text is kept.
						final Element guiFields = xmlDoc.createElement(kNCGUIFields);
						authElem.appendChild(guiFields);
						final List<IFMEConnectionParameter> guiLines = tokWs.getConnectionParameters();
						for (final IFMEConnectionParameter keyVal : guiLines)
						{
							final Element guiElem = xmlDoc.createElement(kNCGUIField);
							guiFields.appendChild(guiElem);
							final Element guilineElem = xmlDoc.createElement(kGUILine);
							// Only the GUI line text is stored; any value a parameter held is not
							// written.
							guilineElem.setTextContent(keyVal.getGuiLine());
							guiElem.appendChild(guilineElem);
						} // now write the access token headers as key/value pairs
						// Access token headers are also written without comparing to the source;
						// an empty map writes no group, and the base service's headers then stay
						// as they are when read back.
						final Element headerFields = writeStringMap(tokWs.getAccessTokenHeaders(), xmlDoc,
								kNCHeaderFields, kNCHeaderKey, kNCHeaderVal);
						if (headerFields != null)
						{ // not null means at least one header, so write the fields. empty
							// means don't
							authElem.appendChild(headerFields);
						}
					} // oauth v1
					else
						if (ws instanceof FMEOAuthV1WebService)
						{
							// oauthSrc is cast from the source when present, as in the other
							// branches.
							final FMEOAuthV1WebService oauthV1Ws = (FMEOAuthV1WebService) ws;
							FMEOAuthV1WebService oauthSrc = null;
							if (srcWebService != null)
							{
								oauthSrc = (FMEOAuthV1WebService) srcWebService;
							}
							strVal = oauthV1Ws.getConsumerKey();
							if (srcWebService == null || !oauthSrc.getConsumerKey().equals(strVal))
							{
								// The consumer key goes under client_id, encrypted like the OAuth
								// 2 client ID, and the reader routes it back by service type.
								final Element anElement = xmlDoc.createElement(kClientID);
								anElement.setTextContent(encryptData(strVal, keyAccessor, includeSensitiveData));
								authElem.appendChild(anElement);
							} // secret isn't required.
							// Compared decoded and validated against the key exactly like the
							// OAuth 2 secret.
							strVal = oauthV1Ws.getConsumerSecretDecoded();
							if (srcWebService == null || !oauthSrc.getConsumerSecretDecoded().equals(strVal))
							{
								final Element anElement = xmlDoc.createElement(kClientSecret);
								if (validateEncryption && FMEEncryptionUtils.isEncrypted(strVal)
										&& !FMEEncryptionUtils.AESalreadyEncryptedWithKey(strVal, keyAccessor))
								{
									// Same error as the OAuth 2 branch when the consumer secret is
									// encrypted under another key.
									throw new FMEWebServiceException(930962);
								}

								anElement.setTextContent(encryptData(strVal, keyAccessor, includeSensitiveData));
								authElem.appendChild(anElement);
							}
							strVal = oauthV1Ws.getCallbackURL();
							if (srcWebService == null || !oauthSrc.getCallbackURL().equals(strVal))
							{
								// The callback URL shares the redirect_uri element with OAuth 2.
								final Element anElement = xmlDoc.createElement(kRedirectURI);
								anElement.setTextContent(strVal);
								authElem.appendChild(anElement);
							}
							strVal = oauthV1Ws.getRequestTokenURL();
							if (srcWebService == null || !oauthSrc.getRequestTokenURL().equals(strVal))
							{
								final Element anElement = xmlDoc.createElement(kRequestTokenURL);
								anElement.setTextContent(strVal);
								authElem.appendChild(anElement);
							}
							strVal = oauthV1Ws.getAccessTokenURL();
							if (srcWebService == null || !oauthSrc.getAccessTokenURL().equals(strVal))
							{
								// The OAuth 1 access token URL shares the access_token_url element
								// name.
								final Element anElement = xmlDoc.createElement(kTokenRefreshURL);
								anElement.setTextContent(strVal);
								authElem.appendChild(anElement);
							}
							strVal = oauthV1Ws.getAuthorizationURL();
							if (srcWebService == null || !oauthSrc.getAuthorizationURL().equals(strVal))
							{
								final Element anElement = xmlDoc.createElement(kAuthURL);
								anElement.setTextContent(strVal);
								authElem.appendChild(anElement);
							}
						}
						else
						{
							// Reached for a service that is none of the four known classes.
							throw new FMEWebServiceException(929018,
									"Unknown service type");
						}
			final StringWriter output = new StringWriter();
			try
			{
				// The default TransformerFactory performs an identity transform that copies the
				// DOM tree to text.
				final Transformer transformer = TransformerFactory.newInstance().newTransformer();
				// Indentation makes each element start on its own line. The reader tolerates the
				// whitespace because leaf text is taken only after the last tag boundary.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				// Only the root element is transformed, not the whole Document node.
				transformer.transform(new DOMSource(rootEle), new StreamResult(output));
				return output.toString();
			}
			catch (final TransformerException e)
			{
				// Serialization failures get their own message number, separate from builder
				// configuration failures.
				throw new FMEWebServiceException(e, 929026, e.getMessage());
			}
		}
		catch (final ParserConfigurationException ex)
		{
			// A builder configuration failure uses the same message number as a parse failure in
			// parseWebService.
			throw new FMEWebServiceException(ex, 929027,
					ex.getMessage());
		}
	}
}
