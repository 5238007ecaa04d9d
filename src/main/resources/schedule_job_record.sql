-- MySQL table of the jobs' run records (database pica_job, config.MyConfigSession.JDBC_*).
-- status: 'running' from the start, then 'success' (with end_time and data_count)
-- or 'failed' (with exception and end_time).
CREATE TABLE IF NOT EXISTS schedule_job_record (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  job_name VARCHAR(128) NOT NULL,
  job_date VARCHAR(10) NOT NULL,
  start_time DATETIME NOT NULL,
  end_time DATETIME,
  status VARCHAR(16) NOT NULL,
  data_count INT,
  exception TEXT
);
