-- Tables of the MySQL databases (DatabaseSetting type 1) of the channel server and the operators'
-- console, for MariaDB. One schema holds them all: the user database (avatar and etc tables), the
-- guild, ranking, log and setting databases; the ranking procedures read userranks and guilds.
-- Load after database.sql, then load procedures.sql:
--   mariadb -ugameserver -pgameserver gamedb < server/mysql/schema.sql
--
-- Columns the code assigns to themselves in UPDATEs (last_login_time=last_login_time, time=time,
-- created=created, generated_time=generated_time) update themselves on every other row change.
-- Numeric columns have defaults because the INSERTs name only some of them; a new userranks row
-- starts with the values a new user's data holds (rating 1000, unranked -1, 10 weekly duel games).

-- User database, avatar tables (one set per userdbpath shard).

CREATE TABLE IF NOT EXISTS avatars (
	useridhash INT NOT NULL PRIMARY KEY,
	userid VARCHAR(64) NOT NULL,
	-- RaldelinUtil.getMD5 of the plain password; empty means no check.
	password VARCHAR(64) NOT NULL DEFAULT '',
	username VARCHAR(64) NULL,
	sex TINYINT NOT NULL DEFAULT 0,
	area VARCHAR(32) NULL,
	guildid INT NOT NULL DEFAULT 0,
	score BIGINT NOT NULL DEFAULT 0,
	ranking INT NOT NULL DEFAULT -1,
	duelrating INT NOT NULL DEFAULT 1000,
	duelclass INT NOT NULL DEFAULT 0,
	duelranking INT NOT NULL DEFAULT -1,
	gamemoney INT NOT NULL DEFAULT 0,
	realmoney INT NOT NULL DEFAULT 0,
	realmoneygain INT NOT NULL DEFAULT 0,
	vippoint INT NOT NULL DEFAULT 0,
	vippointgain INT NOT NULL DEFAULT 0,
	viplevel INT NOT NULL DEFAULT 0,
	userinfo BLOB NULL,
	userdata MEDIUMBLOB NULL,
	admin_flag TINYINT NOT NULL DEFAULT 0,
	restricted SMALLINT NOT NULL DEFAULT 0,
	-- The seq of the user's newest mail (proc_sendmail).
	last_mailseq INT NOT NULL DEFAULT 0,
	last_pmailseq INT NOT NULL DEFAULT 0,
	login_flag INT NOT NULL DEFAULT 0,
	login_times INT NOT NULL DEFAULT 0,
	login_seconds INT NOT NULL DEFAULT 0,
	last_login_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	last_login_ip VARCHAR(64) NULL,
	last_updated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	first_login_time DATETIME NULL,
	KEY (last_login_time)
) DEFAULT CHARSET=utf8mb4;

-- Character names: the primary key makes a name taken twice fail its INSERT.
CREATE TABLE IF NOT EXISTS usernames (
	username VARCHAR(64) NOT NULL PRIMARY KEY,
	useridhash INT NOT NULL,
	KEY (useridhash)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS usermailbox (
	useridhash INT NOT NULL,
	seq INT NOT NULL,
	sentfrom INT NOT NULL DEFAULT 0,
	time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	message TEXT NULL,
	-- NULL: a mail without presents.
	presents TEXT NULL,
	present_opened TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (useridhash, seq)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS myrooms (
	useridhash INT NOT NULL PRIMARY KEY,
	myroomdata MEDIUMBLOB NULL,
	admin_flag TINYINT NOT NULL DEFAULT 0,
	last_visit_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	last_updated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4;

-- Real-money charges (also written by the log database).
CREATE TABLE IF NOT EXISTS rmchargelog (
	time DATETIME NOT NULL,
	useridhash INT NOT NULL,
	userid VARCHAR(64) NULL,
	info VARCHAR(255) NULL,
	payment INT NOT NULL DEFAULT 0,
	chargerm INT NOT NULL DEFAULT 0,
	vippoint INT NOT NULL DEFAULT 0,
	viplevel INT NOT NULL DEFAULT 0,
	KEY (useridhash)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS questionarytable (
	vote INT NOT NULL,
	kind INT NOT NULL,
	id INT NOT NULL,
	num INT NOT NULL DEFAULT 0,
	PRIMARY KEY (vote, kind, id)
);

-- Operators' edit tables (AdminMasterProcess getuserdata/writeuserdata); time is the edit time.

CREATE TABLE IF NOT EXISTS userdata (
	useridhash INT NOT NULL PRIMARY KEY,
	time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	score BIGINT NOT NULL DEFAULT 0,
	rank BIGINT NOT NULL DEFAULT 0,
	userid VARCHAR(64) NULL,
	password VARCHAR(64) NULL,
	username VARCHAR(64) NULL,
	sex INT NOT NULL DEFAULT 0,
	guildid INT NOT NULL DEFAULT 0,
	duelrating INT NOT NULL DEFAULT 0,
	duelclass INT NOT NULL DEFAULT 0,
	duelranking INT NOT NULL DEFAULT 0,
	gamemoney INT NOT NULL DEFAULT 0,
	realmoney INT NOT NULL DEFAULT 0,
	realmoneygain INT NOT NULL DEFAULT 0,
	vippointgain INT NOT NULL DEFAULT 0,
	vippoint INT NOT NULL DEFAULT 0,
	viplevel INT NOT NULL DEFAULT 0,
	restricted SMALLINT NOT NULL DEFAULT 0,
	coin SMALLINT NOT NULL DEFAULT 0,
	medal SMALLINT NOT NULL DEFAULT 0,
	consume_medal INT NOT NULL DEFAULT 0,
	area VARCHAR(32) NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS useritems (
	useridhash INT NOT NULL,
	time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	kind TINYINT NOT NULL DEFAULT 0,
	no INT NOT NULL DEFAULT 0,
	value SMALLINT NOT NULL DEFAULT 0,
	gettype TINYINT NOT NULL DEFAULT 0,
	gettime DATETIME NULL,
	price INT NOT NULL DEFAULT 0,
	opt VARCHAR(255) NULL,
	sortindex INT NOT NULL DEFAULT 0,
	KEY (useridhash)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS userrecords (
	useridhash INT NOT NULL,
	time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	type INT NOT NULL DEFAULT 0,
	id INT NOT NULL DEFAULT 0,
	exp INT NOT NULL DEFAULT 0,
	winpt INT NOT NULL DEFAULT 0,
	score INT NOT NULL DEFAULT 0,
	killpt INT NOT NULL DEFAULT 0,
	diept INT NOT NULL DEFAULT 0,
	atkpt INT NOT NULL DEFAULT 0,
	dmgpt INT NOT NULL DEFAULT 0,
	gamecount INT NOT NULL DEFAULT 0,
	KEY (useridhash)
);

CREATE TABLE IF NOT EXISTS userquest (
	useridhash INT NOT NULL,
	time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	questid INT NOT NULL DEFAULT 0,
	questkey INT NOT NULL DEFAULT 0,
	progress INT NOT NULL DEFAULT 0,
	starttime DATETIME NULL,
	complete INT NOT NULL DEFAULT 0,
	KEY (useridhash)
);

CREATE TABLE IF NOT EXISTS usertalkflags (
	useridhash INT NOT NULL,
	time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	flagid INT NOT NULL DEFAULT 0,
	flg INT NOT NULL DEFAULT 0,
	value INT NOT NULL DEFAULT 0,
	KEY (useridhash)
);

CREATE TABLE IF NOT EXISTS userinfo (
	useridhash INT NOT NULL PRIMARY KEY,
	time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	score BIGINT NOT NULL DEFAULT 0,
	scorerank INT NOT NULL DEFAULT -1,
	specialrank INT NOT NULL DEFAULT 0,
	style SMALLINT NOT NULL DEFAULT 0,
	head SMALLINT NOT NULL DEFAULT 0,
	face SMALLINT NOT NULL DEFAULT 0,
	body SMALLINT NOT NULL DEFAULT 0,
	deco SMALLINT NOT NULL DEFAULT 0,
	accs SMALLINT NOT NULL DEFAULT 0,
	skill1 SMALLINT NOT NULL DEFAULT 0,
	skill2 SMALLINT NOT NULL DEFAULT 0,
	skill3 SMALLINT NOT NULL DEFAULT 0,
	weapon SMALLINT NOT NULL DEFAULT 0,
	stylelv INT NOT NULL DEFAULT 0,
	skin INT NOT NULL DEFAULT 0,
	guild INT NOT NULL DEFAULT 0,
	voice INT NOT NULL DEFAULT 0,
	adminflag TINYINT NOT NULL DEFAULT 0,
	comment VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;

-- User database, etc tables (etcdbpath, or the avatar schema).

-- Read with SELECT * by position: keep the column order.
CREATE TABLE IF NOT EXISTS userranks (
	useridhash INT NOT NULL PRIMARY KEY,
	score BIGINT NOT NULL DEFAULT 0,
	ranking INT NOT NULL DEFAULT -1,
	duelrating INT NOT NULL DEFAULT 1000,
	duelranking INT NOT NULL DEFAULT -1,
	weeklyduelgames INT NOT NULL DEFAULT 10
);

CREATE TABLE IF NOT EXISTS specialranks (
	useridhash INT NOT NULL,
	rankid INT NOT NULL,
	expire_date DATETIME NOT NULL,
	KEY (useridhash)
);

-- Mail (and presents) every user gets at the first login of that day.
CREATE TABLE IF NOT EXISTS loginmailbox (
	time DATE NOT NULL PRIMARY KEY,
	message TEXT NULL,
	presents TEXT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS serialcodes (
	serialcode VARCHAR(64) NOT NULL PRIMARY KEY,
	type INT NOT NULL DEFAULT 0,
	expire_date DATE NOT NULL,
	presents TEXT NULL,
	consumed TINYINT NOT NULL DEFAULT 0,
	generated_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	consumed_time DATETIME NULL,
	useridhash INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sharedserial (
	useridhash INT NOT NULL,
	serialcode VARCHAR(64) NOT NULL,
	consumed_time DATETIME NULL,
	PRIMARY KEY (useridhash, serialcode)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS collaboquesttotal (
	questkey INT NOT NULL PRIMARY KEY,
	questid INT NOT NULL DEFAULT 0,
	num INT NOT NULL DEFAULT 0
);

-- Read with SELECT * by position: keep the column order.
CREATE TABLE IF NOT EXISTS collaboquestranking (
	questkey INT NOT NULL,
	useridhash INT NOT NULL,
	num INT NOT NULL DEFAULT 0,
	PRIMARY KEY (questkey, useridhash)
);

CREATE TABLE IF NOT EXISTS gachaprizecount (
	machineid INT NOT NULL,
	itemrank INT NOT NULL,
	totalcount INT NOT NULL DEFAULT 0,
	PRIMARY KEY (machineid, itemrank)
);

CREATE TABLE IF NOT EXISTS calendar (
	useridhash INT NOT NULL PRIMARY KEY,
	start_time INT NOT NULL DEFAULT 0,
	point INT NOT NULL DEFAULT 0,
	updatedays INT NOT NULL DEFAULT 0,
	loginitem_time INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS calendardays (
	useridhash INT NOT NULL,
	time DATE NOT NULL,
	action INT NOT NULL DEFAULT 0,
	login_present BOOLEAN NOT NULL DEFAULT 0,
	PRIMARY KEY (useridhash, time)
);

-- Read with SELECT * by position: keep the column order.
CREATE TABLE IF NOT EXISTS bbsskins (
	id INT NOT NULL PRIMARY KEY,
	useridhash INT NOT NULL DEFAULT 0,
	time INT NOT NULL DEFAULT 0,
	popularity INT NOT NULL DEFAULT 0,
	comment TEXT NULL,
	category TINYINT NOT NULL DEFAULT 0,
	skinid INT NOT NULL DEFAULT 0,
	KEY (useridhash)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bbsskinsold (
	makeruseridhash INT NOT NULL,
	buyuseridhash INT NOT NULL,
	skinid INT NOT NULL,
	paid INT NOT NULL DEFAULT 0,
	KEY (makeruseridhash)
);

-- Read with SELECT * by position: keep the column order.
CREATE TABLE IF NOT EXISTS usermachines (
	hwid VARCHAR(128) NOT NULL,
	useridhash INT NOT NULL,
	userid VARCHAR(64) NULL,
	locked INT NOT NULL DEFAULT 0,
	PRIMARY KEY (hwid, useridhash),
	KEY (useridhash)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ipnetmask (
	ipnum BIGINT NOT NULL PRIMARY KEY,
	beginip VARCHAR(64) NULL,
	mask INT NOT NULL DEFAULT 0,
	flag INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS trackingdata (
	useridhash INT NOT NULL PRIMARY KEY,
	total_purchase INT NOT NULL DEFAULT 0,
	purchase_num INT NOT NULL DEFAULT 0,
	total_playtime BIGINT NOT NULL DEFAULT 0,
	playscore BIGINT NOT NULL DEFAULT 0
);

-- The country table of ServerSetting.ipcountry (its own JDBC path; it may point here).
CREATE TABLE IF NOT EXISTS ipcountry (
	beginIpNum BIGINT NOT NULL PRIMARY KEY,
	netMask INT NOT NULL,
	countryCode CHAR(2) NOT NULL
);

-- Guild database.

CREATE TABLE IF NOT EXISTS guilds (
	guildid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	guildname VARCHAR(64) NOT NULL,
	master INT NOT NULL DEFAULT 0,
	maker INT NOT NULL DEFAULT 0,
	guilddata MEDIUMBLOB NULL,
	created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	last_updated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	score BIGINT NOT NULL DEFAULT 0,
	starpt INT NOT NULL DEFAULT 0,
	grade INT NOT NULL DEFAULT 0,
	ranking INT NOT NULL DEFAULT -1,
	UNIQUE KEY (guildname)
) DEFAULT CHARSET=utf8mb4;

-- Guild BBS: one index per board, one row per thread. Read with SELECT * by position.
CREATE TABLE IF NOT EXISTS bbsboard (
	boardid INT NOT NULL PRIMARY KEY,
	txt MEDIUMTEXT NULL,
	last_updated DATETIME NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bbsthread (
	threadid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	boardid INT NOT NULL DEFAULT 0,
	txt MEDIUMTEXT NULL,
	last_updated DATETIME NULL,
	KEY (boardid)
) DEFAULT CHARSET=utf8mb4;

-- Ranking database. Ranks count from 0 (first place); -1 is unranked.

-- The current week id, one row.
CREATE TABLE IF NOT EXISTS rankingstatics (
	weekid INT NOT NULL
);
INSERT INTO rankingstatics (weekid) SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT * FROM rankingstatics);

-- This week's scores per ranking type; type 5 and 13 (guild battle) rows are keyed by guild id.
-- Read with SELECT * by position: keep the column order.
CREATE TABLE IF NOT EXISTS weeklyprogress (
	useridhash INT NOT NULL,
	type TINYINT NOT NULL,
	score INT NOT NULL DEFAULT 0,
	PRIMARY KEY (useridhash, type),
	KEY (type, score)
);

CREATE TABLE IF NOT EXISTS totalranking (
	ranking INT NOT NULL PRIMARY KEY,
	useridhash INT NOT NULL,
	score BIGINT NOT NULL DEFAULT 0,
	updown INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS duelranking (
	ranking INT NOT NULL PRIMARY KEY,
	useridhash INT NOT NULL,
	rating INT NOT NULL DEFAULT 0,
	updown INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS guildranking (
	ranking INT NOT NULL PRIMARY KEY,
	guildid INT NOT NULL,
	score BIGINT NOT NULL DEFAULT 0,
	updown INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS weeklyranking (
	weekid INT NOT NULL,
	type TINYINT NOT NULL,
	ranking INT NOT NULL,
	useridhash INT NOT NULL,
	score INT NOT NULL DEFAULT 0,
	PRIMARY KEY (weekid, type, ranking)
);

-- start and end are minutes since 1970.
CREATE TABLE IF NOT EXISTS guildbattleperiod (
	periodid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	start INT NOT NULL,
	end INT NOT NULL,
	open BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS guildbattleranking (
	periodid INT NOT NULL,
	ranking SMALLINT NOT NULL,
	guildid INT NOT NULL,
	score BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (periodid, ranking)
);

-- Log database.

CREATE TABLE IF NOT EXISTS userlog (
	channel SMALLINT NOT NULL DEFAULT 0,
	time DATETIME NOT NULL,
	useridhash INT NOT NULL,
	userid VARCHAR(64) NULL,
	action VARCHAR(64) NULL,
	subinfo TEXT NULL,
	score BIGINT NOT NULL DEFAULT 0,
	gm INT NOT NULL DEFAULT 0,
	rm INT NOT NULL DEFAULT 0,
	addscore INT NOT NULL DEFAULT 0,
	-- INT: the code binds addgm and addrm as int unless this column is smallint(6).
	addgm INT NOT NULL DEFAULT 0,
	addrm INT NOT NULL DEFAULT 0,
	items TEXT NULL,
	freerm INT NOT NULL DEFAULT 0,
	addfreerm INT NOT NULL DEFAULT 0,
	KEY (useridhash),
	KEY (time)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS purchaselog (
	channel SMALLINT NOT NULL DEFAULT 0,
	time DATETIME NOT NULL,
	useridhash INT NOT NULL,
	userid VARCHAR(64) NULL,
	command TINYINT NOT NULL DEFAULT 0,
	itemkind TINYINT NOT NULL DEFAULT 0,
	itemid INT NOT NULL DEFAULT 0,
	itempieces INT NOT NULL DEFAULT 0,
	itemname VARCHAR(255) NULL,
	gmprice INT NOT NULL DEFAULT 0,
	rmprice INT NOT NULL DEFAULT 0,
	gm INT NOT NULL DEFAULT 0,
	rm INT NOT NULL DEFAULT 0,
	vipprice INT NOT NULL DEFAULT 0,
	freerm INT NOT NULL DEFAULT 0,
	freermprice INT NOT NULL DEFAULT 0,
	KEY (useridhash),
	KEY (time)
) DEFAULT CHARSET=utf8mb4;

-- Setting database.

-- The code only updates these rows; flag 1 turns a lineup on.
CREATE TABLE IF NOT EXISTS settingstate (
	dataname VARCHAR(32) NOT NULL PRIMARY KEY,
	flag INT NOT NULL DEFAULT 0,
	updatedtime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
INSERT IGNORE INTO settingstate (dataname) VALUES ('shoplineup'), ('gachalineup');

CREATE TABLE IF NOT EXISTS shoplineup (
	shopkind INT NOT NULL,
	kind INT NOT NULL,
	id INT NOT NULL,
	num INT NOT NULL,
	pricetype INT NOT NULL DEFAULT 0,
	price INT NOT NULL DEFAULT 0,
	flag INT NOT NULL DEFAULT 0,
	PRIMARY KEY (shopkind, kind, id, num)
);

CREATE TABLE IF NOT EXISTS gachalineup (
	id INT NOT NULL PRIMARY KEY,
	place BOOLEAN NOT NULL DEFAULT 0
);

-- The items each variable gacha machine holds on a day (update_time = day number).
CREATE TABLE IF NOT EXISTS gachaitems (
	update_time INT NOT NULL,
	updateDay_hash INT NOT NULL,
	kind INT NOT NULL,
	id INT NOT NULL,
	no INT NOT NULL,
	KEY (update_time, updateDay_hash, kind)
);

CREATE TABLE IF NOT EXISTS glshopstatus (
	venderid INT NOT NULL PRIMARY KEY,
	openid INT NOT NULL DEFAULT 0,
	createid INT NOT NULL DEFAULT 0,
	statusid TINYINT NOT NULL DEFAULT 0,
	lasttime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS glshopitems (
	venderid INT NOT NULL,
	openid INT NOT NULL,
	itemidx SMALLINT NOT NULL,
	price INT NOT NULL DEFAULT 0,
	openstock INT NOT NULL DEFAULT 0,
	soldnum INT NOT NULL DEFAULT 0,
	PRIMARY KEY (venderid, openid, itemidx)
);

CREATE TABLE IF NOT EXISTS useremail (
	userid VARCHAR(64) NOT NULL PRIMARY KEY,
	email VARCHAR(255) NULL,
	password VARCHAR(64) NULL,
	UNIQUE KEY (email)
) DEFAULT CHARSET=utf8mb4;

-- Ping reports of game rooms.
CREATE TABLE IF NOT EXISTS comint (
	chid INT NOT NULL DEFAULT 0,
	gameid INT NOT NULL DEFAULT 0,
	player_num INT NOT NULL DEFAULT 0,
	userid VARCHAR(64) NULL,
	ping_ave INT NOT NULL DEFAULT 0,
	ping_max INT NOT NULL DEFAULT 0,
	ping_min INT NOT NULL DEFAULT 0,
	hwid VARCHAR(128) NULL
) DEFAULT CHARSET=utf8mb4;
