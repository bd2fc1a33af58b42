/*
 * Builds a multipart/form-data body in memory: addPart appends a name and a value to two parallel
 * lists, and getContent walks them by index, writing for each part a delimiter line, a
 * Content-Disposition header (with filename and a guessed content type for files), a blank line,
 * the bytes and a CRLF, then the closing delimiter. getContentType advertises the boundary that
 * getContent writes, so both must come from the same instance.
 */
package fr.tallanor.framework.net;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data body made of text fields and files, in the order they were added. Files
 * are read when the body is sent, so a missing file fails the request, not addPart.
 */
public class ISUSimpleMultipartEntity implements HttpEntity {

	static final String CRLF = "\r\n";

	String boundary;
	List<String> names = new ArrayList<String>();
	/* Each value is a String or a File */
	List<Object> values = new ArrayList<Object>();

	public ISUSimpleMultipartEntity()
	{
		// The boundary is fixed per instance, so repeated getContent calls write the same
		// delimiters; 64 random bits in hex make a clash with file bytes unlikely.
		boundary = "ISUBoundary" + Long.toHexString(new SecureRandom().nextLong());
	}

	public void addPart(String name, String value)
	{
		// names and values must stay aligned index by index, since getContent pairs them by
		// position.
		names.add(name);
		values.add(value);
	}

	public void addPart(String name, File file)
	{
		names.add(name);
		values.add(file);
	}

	public Header getContentType()
	{
		return new Header("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	public InputStream getContent() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < names.size(); i++) {
			Object value = values.get(i);
			String head = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + names.get(i) + "\"";
			if (value instanceof File) {
				File file = (File) value;
				// Unknown extensions give null and fall back to application/octet-stream;
				// "photo.jpg" gives image/jpeg.
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head += "; filename=\"" + file.getName() + "\"" + CRLF
						+ "Content-Type: " + (type != null ? type : "application/octet-stream");
			}
			// Two CRLFs: one ends the last header line, the other is the blank line before the
			// data.
			out.write((head + CRLF + CRLF).getBytes("UTF-8"));
			if (value instanceof File) {
				InputStream in = new FileInputStream((File) value);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				in.close();
			} else {
				out.write(((String) value).getBytes("UTF-8"));
			}
			out.write(CRLF.getBytes("UTF-8"));
		}
		// With no parts the body is only this closing delimiter.
		out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
		return new ByteArrayInputStream(out.toByteArray());
	}
}
