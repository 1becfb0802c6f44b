create table dept (
  id number(10) not null,
  name varchar2(30) default 'x' not null,
  constraint dept_pk primary key (id)
);
create table emp (
  id number(10) not null,
  dept_id number(10),
  ename varchar2(20),
  salary number(10,2) default 0,
  constraint emp_pk primary key (id),
  constraint emp_uq unique (ename),
  constraint emp_dept_fk foreign key (dept_id) references dept(id) on delete cascade,
  constraint emp_sal_ck check (salary >= 0) disable
);
create index emp_sal_ix on emp(salary);
create sequence seq1 start with 10 increment by 5;
create or replace view v_emp as select id, ename from emp;
create or replace function add_one(x number) return number is
begin
  return x + 1;
end;
/
create or replace procedure raise_all(pct number) is
begin
  update emp set salary = salary + pct;
end;
/
create or replace package pkg is
  procedure p;
end pkg;
/
create or replace package body pkg is
  procedure p is begin null; end;
end pkg;
/
create or replace trigger emp_t before insert on emp for each row
begin
  null;
end;
/
create synonym emp_syn for emp;
grant select on emp to public;
comment on table emp is 'Employees';
create or replace context app_ctx using pkg;
