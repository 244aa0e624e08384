create table patient (pk bigint not null, pat_name varchar(255), created_time timestamp, primary key (pk))
create table study (pk bigint not null, study_iuid varchar(64) not null, patient_fk bigint, primary key (pk))
create table series (pk bigint not null, series_iuid varchar(64) not null, study_fk bigint, primary key (pk))
alter table study add constraint FK_study_patient foreign key (patient_fk) references patient
alter table series add constraint FK_series_study foreign key (study_fk) references study
create unique index UK_study_iuid on study (study_iuid)
