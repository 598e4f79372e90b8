package jp.ralvovik.model;

import java.io.IOException;

/**
 * IOException carrying the reason text.
 */
final class DataException extends IOException {

    final String reason;

    public DataException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
