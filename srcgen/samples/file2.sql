create table person (
  id int not null,
  name varchar(40) not null,
  email varchar(80),
  born date,
  primary key (id)
) engine=InnoDB;
create index person_name on person(name);
