package com.jalvilia.rapiddeploy.service.report.impl;

import com.jalvilia.rapiddeploy.service.report.ReportingService;

import jakarta.inject.Named;

/**
 * The bean "reportingService" that the screens look up; it has no operation.
 */
@Named("reportingService")
public class ReportingServiceImpl implements ReportingService {
}
