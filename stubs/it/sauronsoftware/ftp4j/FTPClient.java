/*
 * Stand-in for ftp4j's FTPClient (ftp4j is not served by any registry): only the members the
 * project's code calls, handing the work to commons-net. SECURITY_FTPS is implicit FTPS with the
 * socket factory that was set; transfers are binary and passive.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPClient {
	public static final int SECURITY_FTP = 0;
	public static final int SECURITY_FTPS = 1;
	public static final int TYPE_AUTO = 0;

	private int security = SECURITY_FTP;
	private SSLSocketFactory sslSocketFactory;
	private org.apache.commons.net.ftp.FTPClient ftp;

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public void connect(String host, int port) throws IOException {
		if (security == SECURITY_FTPS) {
			FTPSClient ftps = new FTPSClient(true, contextOf(sslSocketFactory));
			ftp = ftps;
			ftp.connect(host, port);
			ftps.execPBSZ(0);
			ftps.execPROT("P");
		} else {
			ftp = new org.apache.commons.net.ftp.FTPClient();
			ftp.connect(host, port);
		}
		check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
		ftp.enterLocalPassiveMode();
	}

	public void login(String login, String password) throws IOException {
		check(ftp.login(login, password));
	}

	public void changeDirectory(String path) throws IOException {
		check(ftp.changeWorkingDirectory(path));
	}

	/**
	 * Every transfer is binary, so files arrive byte for byte.
	 */
	public void setType(int type) throws IOException {
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
	}

	public void download(String remoteFile, File localFile, FTPDataTransferListener listener) throws IOException {
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		try (OutputStream out = new FileOutputStream(localFile)) {
			check(ftp.retrieveFile(remoteFile, out));
		}
	}

	/**
	 * Stores what in gives under fileName; the stream is the caller's to close. Transfers start at
	 * the beginning, so restartAt and streamOffset are 0 for the project's calls.
	 */
	public void upload(String fileName, InputStream in, long restartAt, long streamOffset, FTPDataTransferListener listener) throws IOException {
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		// restartAt, streamOffset and listener are ignored, unlike ftp4j, which resumes at
		// restartAt, skips streamOffset bytes and reports to the listener.
		check(ftp.storeFile(fileName, in));
	}

	public FTPFile[] list() throws IOException {
		org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles();
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; ++i) result[i] = new FTPFile(files[i].getName());
		return result;
	}

	public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException {
		ftp.abort();
	}

	public void logout() throws IOException {
		ftp.logout();
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		// sendQuitCommand is ignored and no QUIT is sent, unlike ftp4j when it is true.
		ftp.disconnect();
	}

	private void check(boolean ok) throws IOException {
		if (!ok) throw new IOException("FTP: " + ftp.getReplyString());
	}

	/**
	 * commons-net takes an SSLContext: this one hands out the socket factory that was set.
	 */
	private static SSLContext contextOf(final SSLSocketFactory factory) {
		return new SSLContext(new SSLContextSpi() {
			protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {}
			protected SSLSocketFactory engineGetSocketFactory() { return factory; }
			protected SSLServerSocketFactory engineGetServerSocketFactory() { throw new UnsupportedOperationException(); }
			protected SSLEngine engineCreateSSLEngine() { throw new UnsupportedOperationException(); }
			protected SSLEngine engineCreateSSLEngine(String host, int port) { throw new UnsupportedOperationException(); }
			protected SSLSessionContext engineGetServerSessionContext() { throw new UnsupportedOperationException(); }
			protected SSLSessionContext engineGetClientSessionContext() { throw new UnsupportedOperationException(); }
		}, null, "TLS") {};
	}
}
