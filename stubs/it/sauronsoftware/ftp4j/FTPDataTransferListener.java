/*
 * Stand-in for ftp4j's FTPDataTransferListener (ftp4j is not served by any registry): the type the
 * project's transfers take. The project's code calls none of its members.
 */
package it.sauronsoftware.ftp4j;

/**
 * Unlike ftp4j's, declares no transfer callbacks.
 */
public interface FTPDataTransferListener {
}
