create table person (
  id int not null,
  name varchar(60) not null,
  email varchar(80) not null,
  phone varchar(20),
  primary key (id),
  unique (email)
) engine=InnoDB;
create index person_name on person(name, phone);
