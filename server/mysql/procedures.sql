-- Stored procedures the MySQL databases call, for MariaDB (10.2 or later: window functions).
-- Load after schema.sql, as the account the servers use (it becomes the procedures' definer, so
-- Connector/J can read their parameters for prepareCall, as tool.DatabaseMerge does):
--   mariadb -ugameserver -pgameserver gamedb < server/mysql/procedures.sql
-- Ranks count from 0 (first place) and run without gaps: the ranking database reads them in pages
-- of 1000 by rank. updown is the old rank minus the new one (positive: moved up), 0 when new.

DELIMITER //

-- Mail to p_to: its seq is the user's last_mailseq + 1, which becomes the new last_mailseq. A
-- mail to a user who has no avatars row is dropped. An empty present list is stored as NULL (no
-- presents), as UserDatabaseMySQL.sendMessage does.
CREATE OR REPLACE PROCEDURE proc_sendmail(p_to INT, p_from INT, p_time DATETIME, p_message TEXT, p_presents TEXT)
BEGIN
	-- LAST_INSERT_ID(expr) keeps the new seq for this connection only, so two mails sent to one
	-- user at the same time get two seqs.
	UPDATE avatars SET last_mailseq = LAST_INSERT_ID(last_mailseq + 1), last_login_time = last_login_time
		WHERE useridhash = p_to;
	IF ROW_COUNT() > 0 THEN
		INSERT INTO usermailbox (useridhash, seq, sentfrom, time, message, presents, present_opened)
			VALUES (p_to, LAST_INSERT_ID(), p_from, p_time, p_message, NULLIF(p_presents, ''), 0);
	END IF;
END//

-- A collaboration quest's ranking: p_num is the user's own total now; only the best p_keep users
-- of the quest stay.
CREATE OR REPLACE PROCEDURE proc_updatecollaboquestranking(p_questkey INT, p_uid INT, p_num INT, p_keep INT)
BEGIN
	REPLACE INTO collaboquestranking (questkey, useridhash, num) VALUES (p_questkey, p_uid, p_num);
	DELETE FROM collaboquestranking WHERE questkey = p_questkey AND useridhash NOT IN (
		SELECT useridhash FROM (
			SELECT useridhash FROM collaboquestranking WHERE questkey = p_questkey
				ORDER BY num DESC, useridhash LIMIT p_keep) AS top);
END//

-- userranks.score -> totalranking and userranks.ranking.
CREATE OR REPLACE PROCEDURE proc_calctotalranking()
BEGIN
	START TRANSACTION;
	DELETE FROM totalranking;
	INSERT INTO totalranking (ranking, useridhash, score, updown)
		SELECT r, useridhash, score, IF(ranking < 0, 0, ranking - r) FROM (
			SELECT useridhash, score, ranking, ROW_NUMBER() OVER (ORDER BY score DESC, useridhash) - 1 AS r
				FROM userranks) AS t;
	UPDATE userranks u JOIN totalranking t ON t.useridhash = u.useridhash SET u.ranking = t.ranking;
	COMMIT;
END//

-- userranks.duelrating -> duelranking and userranks.duelranking.
CREATE OR REPLACE PROCEDURE proc_calcduelranking()
BEGIN
	START TRANSACTION;
	DELETE FROM duelranking;
	INSERT INTO duelranking (ranking, useridhash, rating, updown)
		SELECT r, useridhash, duelrating, IF(duelranking < 0, 0, duelranking - r) FROM (
			SELECT useridhash, duelrating, duelranking,
				ROW_NUMBER() OVER (ORDER BY duelrating DESC, useridhash) - 1 AS r
				FROM userranks) AS t;
	UPDATE userranks u JOIN duelranking d ON d.useridhash = u.useridhash SET u.duelranking = d.ranking;
	COMMIT;
END//

-- guilds.score -> guildranking and guilds.ranking.
CREATE OR REPLACE PROCEDURE proc_calcguildranking()
BEGIN
	START TRANSACTION;
	DELETE FROM guildranking;
	INSERT INTO guildranking (ranking, guildid, score, updown)
		SELECT r, guildid, score, IF(ranking < 0, 0, ranking - r) FROM (
			SELECT guildid, score, ranking, ROW_NUMBER() OVER (ORDER BY score DESC, guildid) - 1 AS r
				FROM guilds) AS t;
	UPDATE guilds g JOIN guildranking r ON r.guildid = g.guildid
		SET g.ranking = r.ranking, g.created = g.created;
	COMMIT;
END//

-- Closes the week: the week id moves on, and weeklyranking gets, for the new id, the best
-- p_limit entries of weeklyprogress of each type below p_types. Types 8, 9 and 12 are times
-- (WeeklyRanking.isTimeRanking): the lowest leads. Entries without a score (0) are left out.
-- p_guildtype is the type whose entries are guilds (5); they are ranked like the others.
CREATE OR REPLACE PROCEDURE proc_calcweeklyranking(p_types INT, p_limit INT, p_guildtype INT)
BEGIN
	DECLARE w INT;
	START TRANSACTION;
	UPDATE rankingstatics SET weekid = weekid + 1;
	SELECT weekid INTO w FROM rankingstatics LIMIT 1;
	DELETE FROM weeklyranking WHERE weekid = w;
	INSERT INTO weeklyranking (weekid, type, ranking, useridhash, score)
		SELECT w, type, r, useridhash, score FROM (
			SELECT type, useridhash, score, ROW_NUMBER() OVER (PARTITION BY type
				ORDER BY IF(type IN (8, 9, 12), score, -score), useridhash) - 1 AS r
				FROM weeklyprogress WHERE type >= 0 AND type < p_types AND score > 0) AS t
			WHERE r < p_limit;
	COMMIT;
END//

-- A guild battle period's ranking: weeklyprogress entries of type p_type (guild ids) ->
-- guildbattleranking of p_periodid.
CREATE OR REPLACE PROCEDURE proc_calcguildbattleranking(p_periodid INT, p_type INT)
BEGIN
	START TRANSACTION;
	DELETE FROM guildbattleranking WHERE periodid = p_periodid;
	INSERT INTO guildbattleranking (periodid, ranking, guildid, score)
		SELECT p_periodid, r, useridhash, score FROM (
			SELECT useridhash, score, ROW_NUMBER() OVER (ORDER BY score DESC, useridhash) - 1 AS r
				FROM weeklyprogress WHERE type = p_type AND score > 0) AS t
			WHERE r < 32768;
	COMMIT;
END//

-- Special ranks: which rank ids the leaders of a ranking get is operators' data that neither the
-- code nor conf/game.conf holds (operators insert the grants into specialranks). These keep
-- specialranks to the grants that have not expired.
CREATE OR REPLACE PROCEDURE proc_total_specialrank()
BEGIN
	DELETE FROM specialranks WHERE expire_date <= NOW();
END//

CREATE OR REPLACE PROCEDURE proc_weekly_specialrank()
BEGIN
	DELETE FROM specialranks WHERE expire_date <= NOW();
END//

CREATE OR REPLACE PROCEDURE proc_duel_specialrank()
BEGIN
	DELETE FROM specialranks WHERE expire_date <= NOW();
END//

DELIMITER ;
