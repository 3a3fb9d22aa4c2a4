-- Stand-in for the platform's audit reference rows: transition states active, done and error.
insert into TransitionState (idState) values (21)
insert into TransitionState (idState) values (22)
insert into TransitionState (idState) values (23)
