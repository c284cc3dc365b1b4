package com.telletix.oncall.logic;

import com.telletix.oncall.common.data.EmailVerificationStatus;

/**
 * A logic interface for user E-mail address verification.
 */
public interface EmailVerificationLogic {

    /******************************************************************************
     * Find the current status of the verification
     * @param id ID of the verification request
     * @return The email verification status.
     * @throws LogicException if the status cannot be obtained
     *****************************************************************************/
    public EmailVerificationStatus getStatus(long id) throws LogicException;

    /******************************************************************************
     * Start the new verification request and return the handle which can be
     * checked later.
     * @return The ID of the verification request.
     *****************************************************************************/
    public long startVerification();
}
