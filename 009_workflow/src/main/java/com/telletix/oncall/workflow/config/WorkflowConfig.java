/*
 * Spring configuration that builds the Activiti process engine from the injected engine
 * configuration, deploys the workflow BPMN definition once under a fixed deployment name, and
 * records the application context in a static field. Workflow activity classes that the engine
 * creates outside Spring, such as NotifyNextContact, read that static context in their
 * constructors to autowire themselves, so the processEngine bean must be created before any of
 * them is instantiated.
 */
package com.telletix.oncall.workflow.config;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.DeploymentBuilder;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ImportResource("classpath:workflow-context.xml")
public class WorkflowConfig
{
    private static final Logger logger = LoggerFactory.getLogger(WorkflowConfig.class);

    public static final String ACTIVITI_DEPLOYMENT_NAME = "OCAM";

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private SpringProcessEngineConfiguration processEngineConfiguration;

    /**
     * Null until processEngine() runs; getApplicationContext returns whatever is stored here at
     * the time of the call.
     */
    private static ApplicationContext appContext;


    @Bean
  public ProcessEngine processEngine() throws Exception
    {
		appContext = applicationContext;       // Save instance for future use.

		// Create Process Engine
        ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setApplicationContext(applicationContext);
        factoryBean.setProcessEngineConfiguration(processEngineConfiguration);
        ProcessEngine processEngine = factoryBean.getObject();


		logger.debug("Creating RepositoryService...");
        // Create Activiti RepositoryService object
        RepositoryService repositoryService = processEngine.getRepositoryService();

        // Check if a deployment for "OCAM application" already exists
        if (repositoryService.createDeploymentQuery().deploymentName(ACTIVITI_DEPLOYMENT_NAME).list().size() == 0)
        {
        	// Load and deploy Activiti/BPMN process definition to the runtime
            logger.info("Deploying workflow process definition...");
            // This branch runs only when no deployment with this name exists, so a restart against
            // an existing engine database keeps the earlier deployment and does not pick up a
            // changed BPMN file under the same name.
            DeploymentBuilder builder = repositoryService.createDeployment().name(ACTIVITI_DEPLOYMENT_NAME);
            builder.addClasspathResource("diagrams/Workflow.bpmn20.xml");
            builder.deploy();
        }

		return processEngine;
    }


    public static ApplicationContext getApplicationContext()
    {
    	return appContext;
    }
}
