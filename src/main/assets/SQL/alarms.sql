CREATE TABLE alarms (id INTEGER PRIMARY KEY AUTOINCREMENT, girl_id TEXT DEFAULT '', pattern INTEGER DEFAULT 0, title TEXT DEFAULT '', phrase TEXT DEFAULT '', file_voice TEXT DEFAULT '', exchange INTEGER DEFAULT 0);
INSERT INTO alarms (girl_id, pattern, title, phrase, file_voice, exchange) VALUES
('RR01',1,'優奈の目覚まし','おはよう、朝だよ','RR01_ALARM_01.mp3',0),
('RR01',2,'優奈の特別な目覚まし','起きて、一緒に出かけよう','RR01_ALARM_02.mp3',1),
('RR02',1,'みずほの目覚まし','おはよう、朝だよ','RR02_ALARM_01.mp3',0),
('RR02',2,'みずほの特別な目覚まし','起きて、一緒に出かけよう','RR02_ALARM_02.mp3',1),
('RR03',1,'志乃の目覚まし','おはよう、朝だよ','RR03_ALARM_01.mp3',0),
('RR03',2,'志乃の特別な目覚まし','起きて、一緒に出かけよう','RR03_ALARM_02.mp3',1)
