/*
 * A save whose pictures could not be stored.
 */
package org.renrovo.core.server.requests;

import org.renrovo.core.objects.ValidationException;

public class PicturesSaveRequestException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public PicturesSaveRequestException(String message) {
        super(message);
    }
}
