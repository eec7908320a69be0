/*
 * Gives Hibernate its current session from the JPA EntityManager that Spring bound to a
 * transaction for this session factory. Without such a binding, it falls back to Spring's
 * SpringSessionContext, which the constructor builds once for the same factory. Each call to
 * currentSession scans the calling thread's transaction resource map, so the result depends on
 * what Spring has bound on that thread.
 */
package it.belvafen.spring.utils.jpa;

import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.context.spi.CurrentSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.hibernate5.SpringSessionContext;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class JpaSpringSessionContext implements CurrentSessionContext {

    /**
     * Compared by identity with each bound factory's native factory to find the matching holder.
     */
    private final SessionFactoryImplementor sessionFactory;
    private final SpringSessionContext springSessionContext;

    public JpaSpringSessionContext(SessionFactoryImplementor sessionFactory) {
        this.sessionFactory = sessionFactory;
        this.springSessionContext = new SpringSessionContext(sessionFactory);
    }

    @Override
    public Session currentSession() throws HibernateException {
        EntityManagerHolder holder = getEntityManagerHolder();

        // With no matching binding, such as outside a JPA transaction, the lookup falls back to
        // Spring's Hibernate session handling.
        if (holder == null) {
            return springSessionContext.currentSession();
        }

        // unwrap exposes the Hibernate Session behind the EntityManager, so JPA and Hibernate
        // calls share one persistence context.
        return holder.getEntityManager().unwrap(Session.class);
    }

    // Returns the holder that Spring bound to this context's factory among the transaction resources.
    private EntityManagerHolder getEntityManagerHolder() {
        Set<Object> keys = TransactionSynchronizationManager.getResourceMap().keySet();
        for (Object o : keys) {
            // Reference equality means the key must wrap this exact factory instance, and the
            // first match found is returned.
            if (o instanceof EntityManagerFactoryInfo
                    && ((EntityManagerFactoryInfo) o).getNativeEntityManagerFactory() == sessionFactory) {
                return (EntityManagerHolder) TransactionSynchronizationManager.getResource(o);
            }
        }
        return null;
    }

}
