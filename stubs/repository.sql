-- Stand-in repository database, run by H2 when it connects (config/repodatabase.properties).
-- Only the tables and columns that createdeployctl reads, with a few sample rows.
CREATE SCHEMA REPO;

CREATE TABLE REPO.OPB_CM_DEPLOY (DEP_GROUP_ID INT, DEP_GROUP_NAME VARCHAR(240), QUERY_ID INT);
CREATE TABLE REPO.OPB_CM_DEPLOY_REF (DEP_GROUP_ID INT, SUBJECT_ID INT);
CREATE TABLE REPO.REP_SUBJECT (SUBJECT_ID INT, SUBJECT_AREA VARCHAR(240));
CREATE TABLE REPO.OPB_CM_QUERY (QUERY_ID INT, QUERY_NAME VARCHAR(240));
CREATE TABLE REPO.OPB_SUBJECT (SUBJ_NAME VARCHAR(240), IS_SHARED INT);

-- Folders: SHARED_DIM is shared, FINANCE is mapped to FINANCE_PROD in config/DeploymentgroupOptions.ini
INSERT INTO REPO.REP_SUBJECT VALUES (1, 'SALES'), (2, 'SHARED_DIM'), (3, 'FINANCE'), (4, 'HR');
INSERT INTO REPO.OPB_SUBJECT VALUES ('SALES', 0), ('SHARED_DIM', 1), ('FINANCE', 0), ('HR', 0);

-- Static group DG_RELEASE: three folders, FINANCE referenced twice
INSERT INTO REPO.OPB_CM_DEPLOY VALUES (1, 'DG_RELEASE', NULL);
INSERT INTO REPO.OPB_CM_DEPLOY_REF VALUES (1, 1), (1, 2), (1, 3), (1, 3);

-- Dynamic groups: DG_DYNAMIC runs Q_DYNAMIC (stubs/queries/Q_DYNAMIC.per), stubs/pmrep does not know
-- Q_UNKNOWN, DG_DYN_TWO has two queries and DG_DYN_NONE has none.
INSERT INTO REPO.OPB_CM_QUERY VALUES (1, 'Q_DYNAMIC'), (2, 'Q_UNKNOWN'), (3, 'Q_TWO_A'), (3, 'Q_TWO_B');
INSERT INTO REPO.OPB_CM_DEPLOY VALUES (2, 'DG_DYNAMIC', 1), (3, 'DG_DYN_UNKNOWN', 2), (4, 'DG_DYN_TWO', 3),
    (5, 'DG_DYN_NONE', NULL);
