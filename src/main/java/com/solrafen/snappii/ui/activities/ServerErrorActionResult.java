package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.network.SHttpException;

/**
 * A failed action whose cause is an error the backend reported; the result text is the server's
 * message.
 */
public class ServerErrorActionResult extends ActionResult {

    public ServerErrorActionResult(SHttpException exception) {
        setSuccess(false);
        setResult(exception.getMessage());
    }
}
