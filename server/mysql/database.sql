-- The database and the account server/server_mysql.conf uses, on a local MariaDB reached over
-- loopback. Run as the MariaDB root user, then load schema.sql and procedures.sql:
--   sudo mariadb < server/mysql/database.sql
CREATE DATABASE IF NOT EXISTS gamedb DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'gameserver'@'localhost' IDENTIFIED BY 'gameserver';
CREATE USER IF NOT EXISTS 'gameserver'@'127.0.0.1' IDENTIFIED BY 'gameserver';
GRANT ALL PRIVILEGES ON gamedb.* TO 'gameserver'@'localhost';
GRANT ALL PRIVILEGES ON gamedb.* TO 'gameserver'@'127.0.0.1';
