package it.belvafen.spring.utils.jpa;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

// Runs with the example's setting, which hands JpaSpringSessionContext to Hibernate.
@DataJpaTest
class JpaSpringSessionContextTest {

    @Autowired
    private SessionFactory sessionFactory;

    @PersistenceContext
    private EntityManager entityManager;

    @Test
    void currentSessionIsTheTransactionsSession() {
        assertSame(entityManager.getDelegate(), sessionFactory.getCurrentSession().getDelegate());
    }

    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    void outsideATransactionFallsBackToSpringSessionContext() {
        assertThrows(HibernateException.class, sessionFactory::getCurrentSession);
    }
}
