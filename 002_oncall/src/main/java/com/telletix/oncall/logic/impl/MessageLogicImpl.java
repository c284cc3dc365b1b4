/*
 * Reports how many processed messages were dropped. It counts rows in the DROPPED state with a
 * QueryDSL predicate inside a read-only transaction, so nothing is loaded or changed.
 */
package com.telletix.oncall.logic.impl;

import com.telletix.oncall.db.entity.ProcessedMessageState;
import com.telletix.oncall.db.entity.QProcessedMessage;
import com.telletix.oncall.db.repository.ProcessedMessageRepository;
import com.telletix.oncall.logic.MessageLogic;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageLogicImpl implements MessageLogic {

    @Autowired
    ProcessedMessageRepository msgRepo;

    @Override
    @Transactional(readOnly = true)
    public long getTrashedMessageCount() {
        return msgRepo.count(QProcessedMessage.processedMessage.state.eq(ProcessedMessageState.DROPPED));
    }
}
