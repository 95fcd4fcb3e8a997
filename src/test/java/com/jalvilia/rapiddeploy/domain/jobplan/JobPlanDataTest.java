package com.jalvilia.rapiddeploy.domain.jobplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import org.junit.Test;

public class JobPlanDataTest {

	@Test
	public void pipelineOfStepsRoundTripsAsXml() throws Exception {
		JobPlanData plan = new JobPlanData();
		Pipeline pipeline = new Pipeline();
		plan.addPipeline(pipeline);
		PipelineStep approval = new PipelineStep();
		ApprovalStepAction action = new ApprovalStepAction();
		action.setSecurityGroupName("release-managers");
		approval.setAction(action);
		pipeline.addStep(approval);
		PipelineStep deploy = new PipelineStep();
		OrchestrationJob job = new OrchestrationJob();
		job.setProjectName("shop");
		job.setTargetName("web01.prod.shop");
		job.setVersion("1.2");
		EnvType prod = new EnvType();
		prod.setName("PROD");
		job.setEnvType(prod);
		deploy.addFirstJob(job);
		PromotionJob promotion = new PromotionJob();
		promotion.setProjectName("shop");
		deploy.addJob(job, promotion);
		pipeline.addStep(deploy);
		Pipeline failure = new Pipeline();
		plan.addPipeline(failure);
		failure.setFailure(true);
		deploy.setFailurePipelineName(failure.getFailureName());

		JobPlanData loaded = XMLFileToObjectReader.xmlToObject(JobPlanData.class, ObjectToXMLFileWriter.objectToXml(plan));

		Pipeline loadedPipeline = loaded.getPipelines().get(0);
		assertSame(loaded, loadedPipeline.getJobPlan());
		assertEquals(2, loadedPipeline.getSteps().size());
		assertEquals("release-managers", ((ApprovalStepAction) loadedPipeline.getSteps().get(0).getAction()).getSecurityGroupName());
		PipelineStep loadedDeploy = loadedPipeline.getSteps().get(1);
		assertSame(loadedPipeline, loadedDeploy.getPipeline());
		OrchestrationJob loadedJob = (OrchestrationJob) loadedDeploy.getFirstJobs().get(0);
		assertEquals("prod", loadedJob.getEnvironmentName());
		assertEquals("PROD", loadedJob.getEnvTypeName());
		assertSame(loadedDeploy, loadedJob.getNextJob().getStep());
		assertSame(loadedJob, loadedJob.getNextJob().getPreviousJob());
		assertTrue(loadedJob.getNextJob() instanceof PromotionJob);
		assertSame(loaded.findFailurePipeline(failure.getFailureName()), loaded.findAllFailurePipelines().get(0));
		assertTrue(loadedPipeline.findAllFailurePipelineNames().contains(failure.getFailureName()));
	}

	@Test
	public void failurePipelineWithATakenNameIsRenamedWhenAdded() {
		JobPlanData plan = new JobPlanData();
		Pipeline first = new Pipeline();
		plan.addPipeline(first);
		first.setFailure(true);
		JobPlanData other = new JobPlanData();
		Pipeline second = new Pipeline();
		other.addPipeline(second);
		second.setFailure(true);

		plan.addPipeline(first, second);

		assertNotEquals(first.getFailureName(), second.getFailureName());
		assertSame(second, plan.findFailurePipeline(second.getFailureName()));
		assertEquals(1, plan.getPipelines().indexOf(second));
	}
}
