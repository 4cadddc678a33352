-- The reports that ReportGeneratorServlet serves, looked up by id_report.
-- FILE_LOCATION: paths in the war separated by ';'. WEB_PARAMS and REPORT_PARAMS:
-- request parameter names and report parameter names separated by ';', paired by position.
create table if not exists r_report (
	id_report varchar(50) primary key,
	file_location varchar(500) not null,
	web_params varchar(500) not null,
	report_params varchar(500) not null
);

insert into r_report (id_report, file_location, web_params, report_params)
values ('1', 'reports/report_list.jasper', 'title', 'P_TITLE')
on conflict (id_report) do nothing;
