CREATE TABLE girl_costumes (id INTEGER PRIMARY KEY AUTOINCREMENT, girl_id TEXT DEFAULT '', costume_id TEXT DEFAULT 'S1', name TEXT DEFAULT '', exchange INTEGER DEFAULT 0, file_moc TEXT DEFAULT '', file_tex0 TEXT DEFAULT '', file_tex1 TEXT DEFAULT '', file_tex2 TEXT DEFAULT '');
INSERT INTO girl_costumes (girl_id, costume_id, name, exchange, file_moc, file_tex0, file_tex1, file_tex2) VALUES
('RR01','S1','制服',0,'MODEL/RR01_S1.moc','MODEL/RR01_S1_512_tex00.png','MODEL/RR01_S1_512_tex01.png','MODEL/RR01_S1_512_tex02.png'),
('RR01','S2','私服',0,'MODEL/RR01_S2.moc','MODEL/RR01_S2_512_tex00.png','MODEL/RR01_S2_512_tex01.png','MODEL/RR01_S2_512_tex02.png'),
('RR02','S1','制服',0,'MODEL/RR02_S1.moc','MODEL/RR02_S1_512_tex00.png','MODEL/RR02_S1_512_tex01.png','MODEL/RR02_S1_512_tex02.png'),
('RR03','S1','制服',0,'MODEL/RR03_S1.moc','MODEL/RR03_S1_512_tex00.png','MODEL/RR03_S1_512_tex01.png','MODEL/RR03_S1_512_tex02.png'),
('RR04','S1','制服',0,'MODEL/RR04_S1.moc','MODEL/RR04_S1_512_tex00.png','MODEL/RR04_S1_512_tex01.png','MODEL/RR04_S1_512_tex02.png'),
('RR05','S1','制服',0,'MODEL/RR05_S1.moc','MODEL/RR05_S1_512_tex00.png','MODEL/RR05_S1_512_tex01.png','MODEL/RR05_S1_512_tex02.png'),
('RR06','S1','制服',0,'MODEL/RR06_S1.moc','MODEL/RR06_S1_512_tex00.png','MODEL/RR06_S1_512_tex01.png','MODEL/RR06_S1_512_tex02.png')
