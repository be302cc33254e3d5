package bps.module.admin.service;

import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs work that must not overlap: one runner at a time in this application, each in its own new
 * transaction.
 */
@Service
public class GlobalLockService {

    private final ReentrantLock lock = new ReentrantLock();
    private final TransactionTemplate transactionTemplate;

    @Autowired
    public GlobalLockService(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * Waits for the lock, then runs the callback in a new transaction. An exception from the callback
     * rolls the transaction back and is rethrown; the lock is released either way.
     */
    public void inTransaction(Runnable runnable) {
        lock.lock();
        try {
            transactionTemplate.execute(status -> {
                runnable.run();
                return null;
            });
        } finally {
            lock.unlock();
        }
    }
}
