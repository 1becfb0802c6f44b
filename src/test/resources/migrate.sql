create table item (
  id integer not null,
  title varchar(40),
  primary key (id)
);
create table tag (
  id integer not null,
  name varchar(20),
  primary key (id)
);
