/*
 * Supplies Activiti ids as decimal strings from a database sequence, reserving BLOCK_SIZE ids per
 * sequence call. The fast path atomically decrements the current State's counter. When the counter
 * is exhausted, one thread under the monitor fetches the next sequence value and publishes a fresh
 * State covering the next range.
 */
package com.telletix.oncall.workflow.activiti.custom;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.activiti.engine.impl.cfg.IdGenerator;
import org.springframework.jdbc.core.JdbcTemplate;

/** Use a database sequence for id generation, allocating ids in blocks. */
public class CustomIdGenerator implements IdGenerator 
{
    /**
     * lastId is final and the whole State is swapped at once, so a thread never combines one
     * range's end with another range's counter.
     */
    private static class State
    {
        /** End of id range (exclusive). */
        public final long lastId;
        /** Number of ids remaining in range. */
        public final AtomicInteger availableCount;
        
        public State(long lastId)
        {
            this.lastId = lastId;
            this.availableCount = new AtomicInteger(BLOCK_SIZE);
        }
        
        /**
         * Empty initial state, so the first call always allocates a block.
         */
        public State() 
        {
            this.lastId = 0;
            this.availableCount = new AtomicInteger(0);
        }
    }
    
    private static final int BLOCK_SIZE = 1000;
    
    private final AtomicReference<State> ref = 
                    new AtomicReference<State>(new State());
    private final DataSource dataSource;
    
    public CustomIdGenerator(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }
    
    @Override
    public String getNextId() 
    {
        do
        {
            State state = ref.get();
            int available = state.availableCount.getAndDecrement();
            if(available > 0)
            {
                // With firstId 5000, lastId is 6000. Available 1000 gives 5000 and available 1
                // gives 5999. The counter can go below zero once exhausted, but only positive
                // values return an id.
                return Long.toString(state.lastId - available);
            }
            
            // Need to fetch new range
            synchronized(this)
            {
                // Another thread already installed a new range, so retry the fast path instead of
                // allocating again.
                if(ref.get() != state) 
                    continue; // need to re-read the ref

                // Ranges stay distinct only if successive sequence values are at least BLOCK_SIZE
                // apart.
                long firstId = allocateNextBlock();
                ref.set(new State(firstId + BLOCK_SIZE));
            }
        }
        while(true);
    }

    private long allocateNextBlock() 
    {
        return new JdbcTemplate(dataSource).queryForLong(
                "SELECT nextval('activiti_id_seq')");
    }
}
