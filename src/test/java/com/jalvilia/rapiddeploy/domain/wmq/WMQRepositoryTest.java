package com.jalvilia.rapiddeploy.domain.wmq;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class WMQRepositoryTest {

	private static final String SAVED = "* saved definitions of QM1\n"
			+ "DEFINE QLOCAL(QM1.ORDERS) +\n"
			+ "       DESCR('Orders') -\n"
			+ " MAXDEPTH(5000)\n"
			+ "\n"
			+ "DEFINE QLOCAL(SYSTEM.DEFAULT.LOCAL.QUEUE) MAXDEPTH(5000)\n"
			+ "DEFINE SUB(ORDERS.SUB) TOPICSTR('orders')\n"
			+ "DEFINE CHANNEL(TO.QM10) CHLTYPE(SDR) CONNAME('mq01(1414)') XMITQ(APP.SVRCONN)\n";

	private static WMQRepository load(boolean keepDefaults, boolean subscriptions) throws Exception {
		WMQRepository repository = new WMQRepository();
		repository.setQueueManager("QM1");
		repository.setHost("mq01");
		repository.setPort("1414");
		repository.setKeepDefaultParameters(keepDefaults);
		repository.setSnapshotSubscriptions(subscriptions);
		repository.loadFile(new StringReader(SAVED));
		return repository;
	}

	@Test
	public void joinsContinuationsDropsCommentsAndWritesTokens() throws Exception {
		WMQRepository repository = load(false, false);
		repository.setSubcomponentRegex("APP\\.SVRCONN");
		repository.setSubcomponentToken("@@APP_CHANNEL@@");

		assertEquals("DEFINE QLOCAL(@@QM_NAME@@.ORDERS) DESCR('Orders')  MAXDEPTH(5000)\n"
				+ "DEFINE CHANNEL(TO.QM10) CHLTYPE(SDR) CONNAME('@@QM_HOST@@(@@QM_PORT@@)') XMITQ(@@APP_CHANNEL@@)\n",
				repository.getMqscWithTokens());
	}

	@Test
	public void keepsDefaultObjectsAndSubscriptionsOnlyWhenAsked() throws Exception {
		String mqsc = load(true, true).getMqscWithTokens();

		assertEquals(4, mqsc.split("\n").length);
		assertEquals("DEFINE QLOCAL(SYSTEM.DEFAULT.LOCAL.QUEUE) MAXDEPTH(5000)", mqsc.split("\n")[1]);
		assertEquals("DEFINE SUB(ORDERS.SUB) TOPICSTR('orders')", mqsc.split("\n")[2]);
	}
}
