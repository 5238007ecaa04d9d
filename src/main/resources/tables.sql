-- Hive tables that SessionProcess and SessionProcessTerm read and write, with the columns their SQL names.
-- Run with stubs/spark-sql -f src/main/resources/tables.sql
CREATE DATABASE IF NOT EXISTS pica;

-- the app event log, one partition a day
CREATE TABLE IF NOT EXISTS pica.picalog_trace_app_part (
  pseudo_session STRING, pseudo_id STRING, doctor_id STRING, mobile STRING, device_token STRING,
  user_token_tourist STRING, class_name STRING, view_path STRING, action STRING, component_tag STRING,
  app_version STRING, device_type STRING, device_brand STRING, device_model STRING, network_type STRING,
  created STRING, extra_info STRING, serviceName STRING, alternate_info STRING, remark2 STRING
) PARTITIONED BY (created_day STRING);

CREATE TABLE IF NOT EXISTS pica.dwd_log_action_type (action_type STRING, action_category STRING, is_valid INT);
CREATE TABLE IF NOT EXISTS pica.dwd_log_class_name (class_name STRING, is_valid INT);
CREATE TABLE IF NOT EXISTS pica.dwd_log_menu_class_code (view_path STRING, menu_code STRING);
CREATE TABLE IF NOT EXISTS pica.dwd_log_action_urllabel (url_content STRING, label_value STRING);

CREATE TABLE IF NOT EXISTS pica.ods_pica_p_doctor (id BIGINT, mobile_phone STRING, delete_flag INT, creat_time STRING);

-- devices of doctors: the two tables read for yesterday, the dated one for any other day
CREATE TABLE IF NOT EXISTS pica.ods_picamessage_p_equipment_info (
  user_id BIGINT, device_token STRING, creat_time STRING, modify_time STRING, delete_flag INT);
CREATE TABLE IF NOT EXISTS pica.ods_picamessage_p_equipment_info_shadow (
  user_id BIGINT, device_token STRING, creat_time STRING, modify_time STRING, delete_flag INT);
CREATE TABLE IF NOT EXISTS pica.dwd_study_zipper_picams_equipment_info (
  doctor_id BIGINT, device_token STRING, creat_time STRING, stat_date STRING);

-- written by SessionProcess
CREATE TABLE IF NOT EXISTS pica.dwd_fact_log_session (
  id STRING, session_id STRING, user_id STRING, user_id_int BIGINT, mobile STRING, device_token STRING,
  user_token STRING, view_class STRING, view_path STRING, action_type STRING, component_tag STRING,
  menu_code STRING, action_code STRING, position STRING, label_value STRING, label_class STRING,
  module_class1 STRING, module_class2 STRING, app_version STRING, device_type STRING, device_brand STRING,
  device_model STRING, device_system STRING, net_type STRING, created_time STRING, date_time STRING
) PARTITIONED BY (created_day STRING);

-- written by SessionProcessTerm
CREATE TABLE IF NOT EXISTS pica.dwd_fact_log_session_term (
  id STRING, session_id STRING, device_token STRING, user_id STRING, user_token STRING, mobile STRING,
  menu_code STRING, action_code STRING, position STRING, label_value STRING, label_class STRING,
  module_class1 STRING, module_class2 STRING, action_type STRING, menu_begin_time STRING,
  menu_end_time STRING, menu_time_diff DOUBLE, action_step STRING, device_type STRING, device_brand STRING,
  device_model STRING, app_version STRING, net_type STRING, created_time BIGINT, date_time STRING,
  session_begin_time STRING, session_end_time STRING, session_time_diff DOUBLE, pre_session_id STRING,
  user_identity_id STRING, view_class STRING, view_path STRING, alternate_info STRING,
  first_app_version STRING, service_name STRING, tag8 STRING, tag9 STRING, component_tag STRING
) PARTITIONED BY (created_day STRING);
