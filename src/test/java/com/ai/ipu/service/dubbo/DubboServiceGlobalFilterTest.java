/*
 * Tests the ipuGlobalFilter Dubbo filter and the ipu exporter and invoker listeners against an
 * in-memory H2 table. One test exports a service through an embedded ZooKeeper registry and calls
 * it twice over the dubbo protocol. It then expects both inserts to be committed and the listener
 * messages to be printed. The other test runs the filter directly on invokers that write and then
 * throw, and expects no row to survive. Writes go through SqlSessionManager's thread-bound
 * session, while sum() reads through its own session.
 */
package com.ai.ipu.service.dubbo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.curator.test.TestingServer;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.*;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.config.*;
import com.alibaba.dubbo.registry.integration.RegistryProtocol;
import com.alibaba.dubbo.rpc.*;
import com.alibaba.dubbo.rpc.proxy.AbstractProxyInvoker;

public class DubboServiceGlobalFilterTest {

    public interface Table {
        @Insert("insert into t values(#{v})")
        void add(int v);

        @Select("select coalesce(sum(v), 0) from t")
        int sum();
    }

    public interface Service {
        void add(int v);
    }

    private static SqlSessionFactory factory;

    /**
     * Inserts through the current thread's managed session and never commits, so a row becomes
     * visible only if code around the call commits that session.
     */
    private static final Service WRITE = v -> SqlSessionManager.getSession(factory).getMapper(Table.class).add(v);

    static {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close,
        // and INIT creates t if it is absent. Rows therefore build up across both tests, which is
        // why each test compares against a starting sum.
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:ipu;DB_CLOSE_DELAY=-1;INIT=create table if not exists t(v int)", null, null)));
        configuration.addMapper(Table.class);
        factory = new SqlSessionFactoryBuilder().build(configuration);
    }

    /**
     * Uses a separate session from the managed ones, so it reads only committed rows, and
     * try-with-resources closes it.
     */
    private static int sum() {
        try (SqlSession session = factory.openSession()) {
            return session.getMapper(Table.class).sum();
        }
    }

    @Test
    public void providerCallsCommitAndListenersPrint() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try (TestingServer zookeeper = new TestingServer()) {
            ApplicationConfig application = new ApplicationConfig("ipu-test");
            ProtocolConfig protocol = new ProtocolConfig("dubbo", -1);
            // A single provider thread makes both calls run on one thread, and therefore on one
            // SqlSessionManager session map.
            protocol.setThreads(1);
            ServiceConfig<Service> service = new ServiceConfig<>();
            service.setApplication(application);
            service.setRegistry(new RegistryConfig("zookeeper://127.0.0.1:" + zookeeper.getPort()));
            service.setProtocol(protocol);
            service.setInterface(Service.class);
            service.setRef(WRITE);
            service.setFilter("ipuGlobalFilter");
            service.setListener("ipuExporterListener");
            service.export();
            ReferenceConfig<Service> reference = new ReferenceConfig<>();
            reference.setApplication(application);
            reference.setInterface(Service.class);
            // The consumer connects straight to the exported port instead of looking the service
            // up in the registry.
            reference.setUrl("dubbo://127.0.0.1:" + service.getExportedUrls().get(0).getPort());
            reference.setFilter("ipuGlobalFilter");
            reference.setListener("ipuInvokerListener");
            int before = sum();
            reference.get().add(1);
            reference.get().add(2);
            // The calls insert 1 and 2, so a starting sum of 10 must become 13. This holds only if
            // the provider side committed each call.
            assertEquals(before + 3, sum());
            reference.destroy();
            service.unexport();
        } finally {
            // Restored in finally so that a failed assertion or export does not leave System.out
            // redirected.
            System.setOut(stdout);
        }
        // Each message is expected once export, refer, reference destroy and unexport have fired
        // their listeners.
        for (String line : new String[] {"暴露服务时触发", "引用服务时触发", "引用服务销毁时触发", "暴露服务回收时触发"}) {
            assertTrue(line, out.toString("UTF-8").contains(line));
        }
    }

    @Test
    public void exceptionsRollBack() {
        // Loads the filter by its extension name, with no server involved.
        Filter filter = ExtensionLoader.getExtensionLoader(Filter.class).getExtension("ipuGlobalFilter");
        URL url = URL.valueOf("dubbo://127.0.0.1/test");
        int before = sum();
        try {
            // Each invoker inserts 5 and then throws, first an InvocationTargetException wrapping
            // an exception, then an RpcException.
            for (Throwable error : new Throwable[] {new InvocationTargetException(new Exception()), new RpcException()}) {
                filter.invoke(new RegistryProtocol.InvokerDelegete<>(new AbstractProxyInvoker<Service>(WRITE, Service.class, url) {
                    @Override
                    protected Object doInvoke(Service proxy, String method, Class<?>[] types, Object[] arguments) throws Throwable {
                        proxy.add(5);
                        throw error;
                    }
                }, url), new RpcInvocation());
            }
            // Reached only if neither call surfaces an RpcException.
            fail();
        } catch (RpcException e) {
            // An unchanged sum means each insert of 5 was rolled back. For example, 13 stays 13
            // instead of becoming 18 or 23.
            assertEquals(before, sum());
        }
    }
}
