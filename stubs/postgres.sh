#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it on 127.0.0.1:5432 and (re)creates the
# sample database of the RDB connection sample_pg in home/conf/connections.json. Run as root.
set -e
DB=fenratra_sample DB_USER=fenratra DB_PASSWORD=fenratra
command -v pg_ctlcluster >/dev/null || { apt-get update -q && apt-get install -y -q postgresql; }
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VERSION main" || pg_createcluster "$VERSION" main
pg_lsclusters -h | grep -q "^$VERSION main .* online" || pg_ctlcluster "$VERSION" main start
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v db="$DB" -v user="$DB_USER" -v password="$DB_PASSWORD" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
	WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
	WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
PGPASSWORD="$DB_PASSWORD" PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U "$DB_USER" -d "$DB" <<'SQL'
DROP TABLE IF EXISTS order_lines, orders, customers;
CREATE TABLE customers (
	customer_code varchar(10) PRIMARY KEY,
	company_name varchar(100) NOT NULL,
	contact_name varchar(50),
	email varchar(100),
	registered_on date
);
CREATE TABLE orders (
	order_no integer PRIMARY KEY,
	customer_code varchar(10) NOT NULL REFERENCES customers,
	ordered_at timestamp NOT NULL,
	total_amount numeric(12, 2)
);
CREATE TABLE order_lines (
	order_no integer REFERENCES orders,
	line_no integer,
	product_name varchar(100) NOT NULL,
	quantity integer NOT NULL,
	unit_price numeric(10, 2) NOT NULL,
	PRIMARY KEY (order_no, line_no)
);
INSERT INTO customers VALUES
	('C001', '山田商事', '山田太郎', 'yamada@example.com', '2024-04-01'),
	('C002', '鈴木工業', '鈴木花子', 'suzuki@example.com', '2024-05-15');
INSERT INTO orders VALUES
	(1001, 'C001', '2024-06-01 10:00', 15000),
	(1002, 'C002', '2024-06-03 14:30', 8200);
INSERT INTO order_lines VALUES
	(1001, 1, 'ボールペン', 100, 150),
	(1002, 1, 'ノート', 20, 310),
	(1002, 2, 'ファイル', 10, 200);
SQL
echo "PostgreSQL on 127.0.0.1:5432, database $DB (user $DB_USER)"
