/*
 * Runs in a JPA test slice, where each test method runs in a rolled-back transaction unless told
 * otherwise. The tests check that Hibernate's current session resolves to the session of the
 * Spring-managed transaction. One test plants a competing entity manager factory in the thread's
 * resource map ahead of the real one. The other suspends the transaction and expects
 * getCurrentSession to fail.
 */
package it.belvafen.spring.utils.jpa;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.transaction.support.TransactionSynchronizationManager.bindResource;
import static org.springframework.transaction.support.TransactionSynchronizationManager.unbindResource;

import java.lang.reflect.Proxy;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

// application.properties hands JpaSpringSessionContext to Hibernate.
@DataJpaTest
class JpaSpringSessionContextTest {

    @Autowired
    private SessionFactory sessionFactory;

    @PersistenceContext
    private EntityManager entityManager;

    @Test
    void currentSessionIsTheTransactionsSession() {
        // Another factory bound first with hash 0 comes first in the resource map.
        Object other = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntityManagerFactory.class},
                (proxy, method, args) -> 0);
        // The holder bound for this test's transaction is taken out and rebound after the proxy,
        // so the proxy entry is present when the current session is looked up.
        Object holder = unbindResource(sessionFactory);
        bindResource(other, other);
        bindResource(sessionFactory, holder);
        // assertSame passes only if both delegates are the same object.
        assertSame(entityManager.getDelegate(), sessionFactory.getCurrentSession().getDelegate());
        // Removes the proxy so only the transaction's own holder stays bound when Spring ends the
        // transaction.
        unbindResource(other);
    }

    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    void outsideATransactionFallsBackToSpringSessionContext() {
        // NOT_SUPPORTED runs this method with no transaction, so no session is bound and
        // getCurrentSession throws HibernateException.
        assertThrows(HibernateException.class, sessionFactory::getCurrentSession);
    }
}
