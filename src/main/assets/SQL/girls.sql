CREATE TABLE girls (id TEXT PRIMARY KEY, name TEXT DEFAULT '', can_play INTEGER DEFAULT 0, max_step INTEGER DEFAULT 0, ability_id INTEGER DEFAULT 1, get_ability_id INTEGER DEFAULT 1);
INSERT INTO girls (id, name, can_play, max_step, ability_id, get_ability_id) VALUES
('RR01','優奈',1,4,2,1),
('RR02','みずほ',1,4,3,2),
('RR03','志乃',1,4,1,3),
('RR04','みやこ',0,4,2,1),
('RR05','むつみ',0,4,3,2),
('RR06','葵',0,4,1,3)
