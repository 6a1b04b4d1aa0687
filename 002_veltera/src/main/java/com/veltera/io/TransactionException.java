/*
 * Keeps a failed transaction's file status and extended status beside its message, and
 * getStatusMessage returns that message unchanged.
 */
package com.veltera.io;

/** A failed BEGIN/COMMIT/ROLLBACK TRANSACTION, with the status it gives. */
public class TransactionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Both statuses are stored as the constructor gets them, null included, and nothing here
	 * checks their form.
	 */
	private final String fileStatus;
	private final String extendedStatus;

	public TransactionException(String fileStatus, String extendedStatus, String message) {
		super(message);
		this.fileStatus = fileStatus;
		this.extendedStatus = extendedStatus;
	}

	public String getFileStatus() {
		return fileStatus;
	}

	public String getExtendedStatus() {
		return extendedStatus;
	}

	public String getStatusMessage() {
		return getMessage();
	}
}
